package seven.smoothjazz.music.sh;

/**
 * Stand-in for the analytics service's tracker, which is not rebuilt here: analytics is off.
 */
public class AnalyticsTracker {
	public static boolean isEnabled() {
		return false;
	}
}
