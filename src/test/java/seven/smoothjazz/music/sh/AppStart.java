/*
 * Drives the app from the command line under Robolectric and prints what a user would see. It
 * launches Audio44509 through Host, then reads whitespace-separated actions such as "tap:1
 * wait:2000 menu:stop" from the "actions" system property and splits each on ':' into a name and
 * its arguments. After launch and after each action, show() prints the list, the player line, the
 * indicators, any new toast, started activities and the latest dialog's texts. perform() returns
 * "" or a reason, which is appended to the printed step name. The field activity is replaced on
 * relaunch, so every later read goes through it; the final window is drawn to target/screen.png.
 */
package seven.smoothjazz.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The start (README): launches Audio44509 through the Host, performs the actions given in the
 * "actions" property, prints the screen after each step and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * UNKNOWN covers an unrecognised action name and an id name that resolves to nothing. NOT_DONE
	 * means the action exists but the current screen refuses it, for example a row out of range, a
	 * disabled seek bar or no showing dialog.
	 */
	private static final String UNKNOWN = " -> unknown action or id name", NOT_DONE = " -> not done";
	private final Host host = new Host();
	private Audio44509 activity;
	/**
	 * Number of toasts already reported, so each step prints a toast only when the count has
	 * grown; if two toasts appear in one step, only the latest is printed.
	 */
	private int toasts;

	@Test
	public void start() throws Exception {
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));	// Robolectric logs every broadcast there
		activity = host.launch();
		show("launch");
		// An empty property trims and splits to a single "", which the length check skips, so only
		// the launch state is printed.
		for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
			if (action.length() > 0)
				show(action + perform(action.split(":")));
		}
		// The decor view is measured with EXACTLY specs at its current size and laid out before
		// drawing, so the picture shows the state after the last action.
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());	// the list's last change is laid out on a frame
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screen.png");
	}

	/** Performs an action: "" when done, else why not. */
	private String perform(String[] a) {
		// Looks the second field up as an "id" resource name in the app's package; the result is 0
		// when there is no second field or the name is unknown. For the numeric actions (tap,
		// seek, context, wait) the value is computed but not used.
		int id = a.length > 1 ? activity.getResources().getIdentifier(a[1], "id", activity.getPackageName()) : 0;
		switch (a[0]) {
		case "tap":
			// A non-numeric row throws NumberFormatException and a missing one throws
			// ArrayIndexOutOfBoundsException; neither is caught, so the run fails instead of
			// printing a reason.
			int row = Integer.parseInt(a[1]);
			if (row < 0 || row >= activity.getListView().getCount())
				return NOT_DONE;
			shadowOf(activity.getListView()).performItemClick(row);
			break;
		case "press":
			View view = id == 0 ? null : activity.findViewById(id);
			if (view == null)
				return UNKNOWN;
			view.performClick();
			break;
		case "seek":
			SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
			if (!bar.isEnabled())
				return NOT_DONE;
			// Sends the seek bar listener's start, progress-changed (fromUser true) and stop calls
			// with the argument in milliseconds.
			host.drag(bar, Integer.parseInt(a[1]));
			break;
		case "menu":
			if (id == 0)
				return UNKNOWN;
			shadowOf(activity).clickMenuItem(id);	// the app's handler answers false for some items it handles
			break;
		case "context":
			// Form "context:row:word", e.g. "context:2:delete", picks the context-menu item whose
			// text contains the word, ignoring case.
			if (!host.longPress(Integer.parseInt(a[1]), a[2]))
				return NOT_DONE;
			break;
		case "ok":
			// Only the most recent dialog is considered, and its positive button is clicked only
			// while it is showing.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
				return NOT_DONE;
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			break;
		case "wait":
			// Moves the main looper clock forward in steps of at most 100 ms, idling between
			// steps, so timed updates such as progress and blinking happen along the way.
			host.advance(Long.parseLong(a[1]));
			break;
		case "relaunch":
			activity = host.relaunch();
			break;
		default:
			return UNKNOWN;
		}
		// Reached only by actions that succeeded: started services, the main looper and the
		// background pool all run until quiet, so show() prints the action's results.
		host.idle();
		return "";
	}

	private void show(String step) {
		System.out.println("== " + step);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem item = (AudioItem) list.getItemAtPosition(i);
			// The current-track marker needs the playlist, which is null until one is loaded.
			boolean current = activity.playlist != null && activity.playlist.isCurrentIndex(i);
			System.out.println((current ? " > " : "   ") + i + " " + item.getTitle());
		}
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		System.out.println("title: " + text(R.id.track_title) + " | " + text(R.id.time_current) + " / "
				+ text(R.id.time_total) + " | " + (visible(R.id.pause) ? "pause" : "play") + " shown | seek bar "
				+ (bar.isEnabled() ? "enabled " + bar.getProgress() + "/" + bar.getMax() : "disabled"));
		System.out.println("shuffle: " + indicator(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on, "on",
				R.drawable.ic_indicator_shuffle_off, "off") + " | repeat: " + indicator(R.id.indicator_repeat,
				R.drawable.ic_indicator_repeat_all, "all", R.drawable.ic_indicator_repeat_one, "one",
				R.drawable.ic_indicator_repeat_off, "off"));
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			String text = started.getStringExtra(Intent.EXTRA_TEXT);
			System.out.println("started: " + started.getAction() + (text == null ? "" : " text: " + text));
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			StringBuilder texts = new StringBuilder();
			collect(dialog.getWindow().getDecorView(), texts);
			System.out.println("dialog:" + texts);
		}
	}

	private String text(int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A view that is not VISIBLE prints "(hidden)" whatever its text, so a blinking time that
		// is INVISIBLE at that moment shows up this way.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * choices alternates drawable resource ids and labels; the label of the first drawable
	 * matching the shown one is returned. Example: indicator(id, shuffle_on, "on", shuffle_off,
	 * "off") gives "off" when the off image is shown, and "(none)" when nothing matches or no
	 * drawable is set.
	 */
	private String indicator(int id, Object... choices) {
		Drawable shown = ((ImageView) activity.findViewById(id)).getDrawable();
		for (int i = 0; shown != null && i < choices.length; i += 2) {
			// Matching uses ConstantState rather than object identity, since the ImageView's
			// drawable and the freshly loaded one are separate objects.
			Drawable.ConstantState state = activity.getResources().getDrawable((Integer) choices[i]).getConstantState();
			if (state.equals(shown.getConstantState()))
				return (String) choices[i + 1];
		}
		return "(none)";
	}

	/**
	 * Walks the view tree depth-first; an invisible group prunes its whole subtree, and TextViews
	 * with empty text add nothing.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
