package seven.smoothjazz.music.sh;

import java.util.Locale;

/**
 * Writes a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05",
 * 3605000 gives "1:00:05".
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
