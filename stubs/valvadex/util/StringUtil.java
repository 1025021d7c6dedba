// Stand-in for the agent (no registry serves it).
package valvadex.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
