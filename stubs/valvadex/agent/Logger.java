// Stand-in for the agent's Logger (no registry serves the agent): one line to standard output.
package valvadex.agent;

public class Logger {
	public static void println(String id, String msg) {
		System.out.println("[" + id + "] " + msg);
	}

	public static void println(String id, int n, String msg) {
		println(id, msg);
	}

	public static void println(String id, int n, String msg, Throwable t) {
		println(id, msg + " " + t);
	}
}
