// Stand-in for the agent's API (no registry serves the agent): records an outgoing call; the
// agent would send the record to its collector, this one prints it.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		return new HttpcContext(spec, TraceContextManager.getLocalContext());
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null)
			return;
		HttpCallSpec spec = hctx.spec;
		Logger.println("HTTPC", spec.driver + " " + spec.host + ":" + spec.port + " " + spec.url + " parameter=" + spec.parameter
				+ " stepId=" + spec.stepId + " status=" + status + " reason=" + reason + " " + (System.currentTimeMillis() - hctx.startTime)
				+ "ms" + (thr == null ? "" : " error=" + thr));
	}
}
