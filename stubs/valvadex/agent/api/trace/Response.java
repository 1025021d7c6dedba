// Stand-in for the agent's API (no registry serves the agent): how the agent reads and answers a response.
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);

	boolean setNewClientCookie(long wclientid);
}
