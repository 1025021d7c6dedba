// Stand-in for the agent (no registry serves it): the transaction of the current thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void start(TraceContext ctx) {
		local.set(ctx);
	}

	public static void end() {
		local.remove();
	}
}
