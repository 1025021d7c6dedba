// Stand-in for the agent (no registry serves it): one outgoing call in progress.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public final HttpCallSpec spec;
	public final TraceContext ctx;
	public final long startTime = System.currentTimeMillis();

	public HttpcContext(HttpCallSpec spec, TraceContext ctx) {
		this.spec = spec;
		this.ctx = ctx;
	}
}
