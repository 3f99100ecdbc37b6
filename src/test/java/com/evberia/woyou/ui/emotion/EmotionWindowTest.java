/*
 * Checks that EmotionWindow's per-activity registry does not keep a destroyed activity alive. The
 * picker is shown and closed on one activity, which is then destroyed, and a second activity then
 * shows it. The first activity must become collectable.
 */
package com.evberia.woyou.ui.emotion;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The emotion picker of an activity that is gone does not keep that activity. */
@RunWith(RobolectricTestRunner.class)
public class EmotionWindowTest {

	@Test
	public void destroyedActivityIsNotKept() throws InterruptedException {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		pickEmotion(first.get());
		EmotionWindow.getCurrInstance(first.get()).closePopWindow();
		// The weak reference is taken to the destroyed activity, and first is cleared so that the
		// test holds no strong reference.
		WeakReference<Activity> gone = new WeakReference<Activity>(first.pause().stop().destroy().get());
		first = null;
		// Another screen opens the picker after it.
		pickEmotion(Robolectric.buildActivity(Activity.class).setup().get());
		// Up to 20 rounds of System.gc and a 50 ms sleep, about one second, since System.gc is
		// only a request.
		for (int i = 0; i < 20 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(gone.get());
	}

	private static void pickEmotion(Activity activity) {
		// The page argument counts from 1, so this shows the first page.
		EmotionWindow.getInstance(activity, new EditText(activity)).showEmotionWindow(1);
	}
}
