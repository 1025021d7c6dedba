// Stand-in for the agent's settings (no registry serves the agent): multi-service trace headers.
package valvadex.agent.conf;

public class ConfMTrace {
	public static boolean mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = true;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean mtrace_traceparent_enabled = true;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";
	public static String _trace_mtrace_traceparent_key = "traceparent";
}
