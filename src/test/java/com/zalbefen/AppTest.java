package com.zalbefen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalbefen.fragments.BlogList;
import com.zalbefen.fragments.NewPost;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the app is started as the launcher starts it, and the main looper is
 * run until what the test waits for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetStatics() {
		// These statics live on across tests in the same JVM. Clearing them keeps one test's blogs
		// or post out of the next.
		BlogList.blogList = null;
		NewPost.post = null;
	}

	protected static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected static MainActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist on
		// return.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Runs the main looper until cond holds, failing after ten seconds. */
	protected static void until(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle() runs tasks queued on the main looper, including results that background
			// threads post there.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// The sleep lets background threads progress between idles.
			Thread.sleep(20);
		}
	}
}
