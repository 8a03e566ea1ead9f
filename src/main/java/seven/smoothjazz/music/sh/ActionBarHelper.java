package seven.smoothjazz.music.sh;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar and up navigation for Audio44509. The parent comes from the manifest's
 * android.support.PARENT_ACTIVITY meta-data; this app declares none, so there is no up target.
 */
public class ActionBarHelper {
	/**
	 * The app's label, which every player type shares.
	 */
	public static String getLabel(Context context, int playerType) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The player type of the app's settings, as its ordinal.
	 */
	public static int getDefaultPlayerType(Context context) {
		return PodcastPreferences.getPlayerType(context).ordinal();
	}

	/**
	 * The parent activity that the manifest names for the context's activity, or null when it
	 * names none or the class cannot be loaded.
	 */
	public static Class<?> getUpClass(Context context) {
		try {
			String parent = NavUtils.getParentActivityName(context, new ComponentName(context, context.getClass()));
			return parent != null ? Class.forName(parent) : null;
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			return null;
		}
	}

	public static void setHomeAsUp(ActionBar actionBar, boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * True when the parent class cannot be loaded.
	 */
	public static boolean hasInvalidParent(String parent) {
		return !classExists(parent);
	}

	public static boolean hasDashboard() {
		return classExists("seven.smoothjazz.music.sh.Dashboard_000");
	}

	private static boolean classExists(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
