package seven.smoothjazz.music.sh;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's playback settings from the default shared preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The "player_type" setting, STREAM when unset. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
