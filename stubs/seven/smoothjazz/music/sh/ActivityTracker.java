/*
 * Stand-in for the analytics service's activity tracker, which is not rebuilt here. Audio44509
 * reports its lifecycle to it; analytics is off, so nothing is recorded.
 */
package seven.smoothjazz.music.sh;

import android.app.Activity;

public class ActivityTracker {
	public static void onActivityCreated(Activity activity) {
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityResumed(Activity activity) {
	}

	public static void onBeforePause() {
	}

	public static void onActivityPaused(Activity activity) {
	}

	public static void onActivityStopped() {
	}

	public static void onActivityDestroyed(Activity activity) {
	}

	public static void onActivityBackPressed(Activity activity) {
	}

	public static void onAppRestarted() {
	}

	public static void trackLaunch() {
	}
}
