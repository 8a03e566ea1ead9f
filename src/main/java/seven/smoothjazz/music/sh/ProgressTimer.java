package seven.smoothjazz.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks its listener every intervalMillis on the main thread. The activity posts tickRunnable to
 * start it and removes it to stop it, keeping running in step.
 */
public class ProgressTimer implements Runnable {
	/*package*/ final Handler handler = new Handler(Looper.getMainLooper());
	/*package*/ final Runnable tickRunnable = this;
	/*package*/ final int intervalMillis = 500;
	/*package*/ boolean running;
	private final ProgressListener listener;

	public ProgressTimer(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onTick();
		handler.postDelayed(this, intervalMillis);
	}
}
