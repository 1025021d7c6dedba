/*
 * Exposes a reactive ServerHttpResponse to the agent as a Response and ResponseHeaders. Status and
 * header reads go straight to the wrapped response. The redirect, message, HTML and cookie
 * operations all return false without touching it.
 */
package valvadex.spring3;

import java.util.Enumeration;
import java.util.Set;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;

public class ResponseW implements Response, ResponseHeaders {
	/**
	 * Shared by all instances, so at most ten status-read failures are logged per JVM.
	 */
	private static int logCount = 10;

    private ServerHttpResponse resp = null;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;
    }

    // 상태코드
    public int getStatus() {
    	try {
    		// A null status or a Spring API mismatch is caught and reported as 0.
    		return resp.getStatusCode().value();
    	} catch (Throwable t) {
    		if (logCount-- > 0) {
    			Logger.println("Spring Boot 3.x", "invalid spring-boot plugin version: " + t.toString());
    		}
    		return 0;
    	}
    }

    // redirect 미지원
    public boolean sendRedirect(String url) {
        return false;
    }

    // 메시지 보내기 미지원
    public boolean sendMessage(String message) {
        return false;
    }

    // html 보내기 미지원
    public boolean sendHtml(String html) {
        return false;
    }

    // 클라이언트 쿠키 설정 미지원
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

	@Override
	public String getHeader(String key) {
		// For a header with several values, only the first is returned.
		return resp.getHeaders().getFirst(key);
	}
	@Override
	public Enumeration getResponseHeaderNames() {
		try {
			Set keys = resp.getHeaders().keySet();
			// Returns null rather than throwing when the headers cannot be read.
			return new IteratorEnumeration(keys.iterator());
		} catch (Throwable t) {
			Logger.println("HttpBody", 30, "ResponseW.getResponseHeaderNames error " + t);
			return null;
		}
	}
}
