// Stand-in for the agent (no registry serves it): a long-to-int map in insertion order, capped at max.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LongIntLinkedMap extends LinkedHashMap<Long, Integer> {
	private int max;

	public LongIntLinkedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public LongIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, Integer> eldest) {
		return max > 0 && size() > max;
	}
}
