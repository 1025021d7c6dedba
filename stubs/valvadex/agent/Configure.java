// Stand-in for the agent's configuration (no registry serves the agent): settings default to
// the JVM's system properties; apply() is a configuration reload.
package valvadex.agent;

import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static final Configure instance = new Configure();
	private volatile Properties props = new Properties(System.getProperties());

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = props.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public void apply(Properties settings) {
		Properties next = new Properties(System.getProperties());
		next.putAll(settings);
		props = next;
		ConfObserver.run();
	}
}
