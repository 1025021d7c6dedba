// Stand-in for the agent's API (no registry serves the agent): what an outgoing call records.
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String url;
	public String host;
	public String parameter;
	public int port;
	public long stepId;
}
