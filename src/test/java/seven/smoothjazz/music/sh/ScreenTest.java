/*
 * Launches the screen once and checks that each main control view exists. It then confirms,
 * through ActionBarSherlock's chooser model, that the share item carries a SEND intent with the
 * app's listening text.
 */
package seven.smoothjazz.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void screenInflatesItsControlsAndShareItemCarriesTheShareIntent() throws Exception {
		Audio44509 activity = new Host().launch();
		for (int id : new int[] { R.id.track_title, R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar,
				R.id.time_current, R.id.time_total, R.id.indicator_shuffle_box, R.id.indicator_repeat_box,
				R.id.background_image, R.id.background_frosting })
			assertNotNull(activity.findViewById(id));
		// The share item's provider keeps its intent in ActionBarSherlock's chooser model for the history file.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
				.getMethod("get", Context.class, String.class);
		// Both methods are reached by reflection, so a change in their names or signatures fails
		// here at run time rather than at compile time.
		get.setAccessible(true);
		Object model = get.invoke(null, activity, "share_history.xml");
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The expected text is listening_to formatted with the app name.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
