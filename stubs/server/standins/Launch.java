/*
 * The host's part of a start: Robolectric starts MainActivity from the launcher intent, as a
 * device's launcher would, with the stand-ins of stubs/ answering for the outside services. It
 * writes what the screen shows to target/start.png and prints its texts. Run with
 * `mvn -q test -Dtest=Launch`.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbefen.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		System.out.println("WordPress stand-in at " + new WordPressSite(0).url);
		BloggerServer.start();
		PicasaServer.start();
		VideoService.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = main.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		screen.draw(c);
		print(screen);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				View v = d.getWindow().getDecorView();
				c.save();
				c.translate((bm.getWidth() - v.getWidth()) / 2f, (bm.getHeight() - v.getHeight()) / 2f);
				v.draw(c);
				c.restore();
				System.out.println("-- dialog --");
				print(v);
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
