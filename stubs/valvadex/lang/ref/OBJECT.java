// Stand-in for the agent (no registry serves it): a mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
