// Stand-in for the agent's API (no registry serves the agent): in a woven method the weaver
// replaces each call of this marker by a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T callRestClientException() {
		throw new IllegalStateException("OriginMethod called in a class that was not woven");
	}
}
