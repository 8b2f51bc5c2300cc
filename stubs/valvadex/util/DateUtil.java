// Stands in for the agent's utilities.
package valvadex.util;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
