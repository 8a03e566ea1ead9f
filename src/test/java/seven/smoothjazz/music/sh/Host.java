package seven.smoothjazz.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the app under Robolectric: one real instance per service class gets
 * the intents that the app starts, bindService reaches AudioService's real binder, and idle() runs
 * the main looper and the background pool until the app is quiet. The device's decoder is stood in
 * by ShadowMediaPlayer media info of TRACK_MILLIS for every source.
 */
final class Host {
	static final int TRACK_MILLIS = 5000;
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private ActivityController<Audio44509> controller;
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent()));
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get()));
	}

	void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
			boolean busy = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Service.class);
					service(type).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			busy |= busy(pool);
			try {
				Thread.sleep(5);	// a task handed to an idle worker is neither queued nor active yet
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** A worker that the pool has just started runs before it counts as active. */
	private static boolean busy(ThreadPoolExecutor pool) {
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE)
				return true;
		}
		return false;
	}

	void advance(long ms) {
		for (long step; ms > 0; ms -= step) {
			step = Math.min(ms, 100);
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
			idle();
		}
	}

	Audio44509 launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		controller = Robolectric.buildActivity(Audio44509.class, intent).setup();
		idle();
		return controller.get();
	}

	Audio44509 relaunch() {
		controller.pause().stop().destroy();
		idle();
		return launch();
	}

	/**
	 * Long-presses row N and chooses the item of its context menu whose text contains word; false, with
	 * the menu closed, when the list has no such row or the menu no such item.
	 */
	boolean longPress(int row, String word) {
		ListView list = controller.get().getListView();
		View view = list.getChildAt(row - list.getFirstVisiblePosition());
		if (view == null || !list.showContextMenuForChild(view))
			return false;
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().toLowerCase().contains(word.toLowerCase())) {
				shadowOf(items).performItemClick(i);
				idle();
				return true;
			}
		}
		menu.dismiss();
		return false;
	}

	Intent broadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		return null;
	}

	void drag(SeekBar bar, int ms) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(ms);
		listener.onProgressChanged(bar, ms, true);
		listener.onStopTrackingTouch(bar);
		idle();
	}
}
