// Stand-in for the agent (no registry serves it): callbacks run on each configuration reload.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	public static void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		for (Runnable r : observers.values())
			r.run();
	}
}
