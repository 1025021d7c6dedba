/*
 * Adds client-side tracing to a RestTemplate by placing itself in the template's interceptor list
 * once. For each request made while a trace context exists, it builds a call spec from the request
 * URI and writes the same trace headers that RestTemplate.$$transfer writes. It then opens a call
 * record, runs the rest of the chain, and closes the record with the status and any thrown
 * exception.
 */
package valvadex.spring3;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {
    @SuppressWarnings("unchecked")
    public static void registerInterceptor(Object restTemplate) {
        try {
            // A template that is not an InterceptingHttpAccessor fails this cast; the error is
            // logged and the template stays untraced.
            InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;

            List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();

            // 이미 추가되어 있는지 확인
            for (int i = 0; i < interceptors.size(); i++) {
                if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
                    return;
                }
            }
            // Adds to the list that getInterceptors returned, placing this interceptor after any
            // that are already there.
            interceptors.add(new ValvadexRestTemplateInterceptor());
        } catch (Throwable t) {
            Logger.println("RestTemplate", 10, "registerInterceptor", t);
        }
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        TraceContext ctx = TraceContextManager.getLocalContext();
        // With no trace context, or once a reload turns interceptor mode off (execute then
        // traces the call itself), the request passes through with no headers and no call record.
        if (ctx == null || !WeaveConf.trace_resttemplate_interceptor_enabled) {
            return execution.execute(request, body);
        }

        final HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "RestTemplate";
        URI uri = request.getURI();
        if (uri != null) {
            spec.host = uri.getHost();
            // A URI without an explicit port gives -1 here, which becomes 443 for https and 80
            // otherwise. A path "" with query a=1&b=2 is recorded as "/?a=1&b=2" when query
            // tracing is on, and as "/" when it is off.
            spec.port = uri.getPort();
            spec.url = uri.getPath();
            if (StringUtil.isEmpty(spec.url)) {
                spec.url = "/";
            }
            if (WeaveConf.trace_resttemplate_query_string_enabled) {
                String query = uri.getRawQuery();
                if (query != null && query.length() > 0) {
                    spec.url += "?" + query;
                }
            }

            if (spec.port <= 0) {
                if ("https".equals(uri.getScheme()))
                    spec.port = 443;
                else
                    spec.port = 80;
            }
        }

        // Http 헤더에 추적 정보 추가
        try {
            if (ConfMTrace.mtrace_enabled) {
                request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }
                // The step id is taken only when mtrace is on; otherwise spec.stepId keeps its
                // default. A failure after this point leaves the headers partly written and the
                // step id already assigned.
                spec.stepId = TraceContext.getNextCallerStepId();
                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
                }
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(spec.stepId);
					if (traceparent != null) {
						request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
            }
        } catch (Throwable t) {

        }

        // The record opens after the headers are written so that it carries the step id that was
        // sent downstream.
        HttpcContext hctx = TxHttpC.startHttpCall(spec);
        int status = 0;
        String reason = null;
        Throwable thr = null;
        ClientHttpResponse response = null;
        try {
            response = execution.execute(request, body);
            try {
                status = response.getStatusCode().value();
                // A non-200 status keeps its status text as the reason; a failed status read
                // leaves status 0 and reason null.
                reason = (status == 200) ? null : response.getStatusText();
            } catch (Throwable t) {
            }
            return response;
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (RuntimeException e) {
            thr = e;
            throw e;
        } finally {
            try {
                // This always runs, so every record opened above is closed, and failures here are
                // swallowed.
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            } catch (Throwable ee) {
            }
        }
    }
}
