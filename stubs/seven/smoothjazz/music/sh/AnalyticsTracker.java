/*
 * Stand-in for the analytics service's tracker, which is not rebuilt here: analytics is off.
 */
package seven.smoothjazz.music.sh;

public class AnalyticsTracker {
	public static boolean isEnabled() {
		return false;
	}
}
