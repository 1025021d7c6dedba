// Stand-in for the agent's API (no registry serves the agent): how the agent reads response headers.
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface ResponseHeaders {
	String getHeader(String key);

	Enumeration getResponseHeaderNames();
}
