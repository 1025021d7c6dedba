// Stand-in for the agent's API (no registry serves the agent): an Enumeration over an Iterator.
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorEnumeration<E> implements Enumeration<E> {
	private final Iterator<E> it;

	public IteratorEnumeration(Iterator<E> it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public E nextElement() {
		return it.next();
	}
}
