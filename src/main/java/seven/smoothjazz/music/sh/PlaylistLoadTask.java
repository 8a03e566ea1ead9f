package seven.smoothjazz.music.sh;

import android.os.AsyncTask;

/**
 * A background playlist load that the activity holds only to cancel it when it stops; the
 * playlist manager service does the loading in this app, so no work is defined here.
 */
public abstract class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {
}
