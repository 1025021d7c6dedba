// Stand-in for the agent (no registry serves it): a mutable int.
package valvadex.lang.ref;

public class INT {
	public int value;
}
