// Stand-in for the agent (no registry serves it): one transaction and the ids that it hands on.
package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;

public class TraceContext {
	public long mtid = nextId();
	private final long txid = nextId();
	private final String serviceUrl;

	public TraceContext(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public static String transferPOID() {
		return Long.toHexString(ProcessHandle.current().pid());
	}

	public String transferSPEC_URL1() {
		return serviceUrl;
	}

	public static long getNextCallerStepId() {
		return nextId();
	}

	public String transferMTID_CALLERTX(long stepId) {
		return Long.toHexString(mtid) + "," + Long.toHexString(txid) + "," + Long.toHexString(stepId);
	}

	public String trasferMTID_TRACEPARENT(long stepId) {
		return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
	}

	private static long nextId() {
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong();
		} while (id == 0);
		return id;
	}
}
