/*
 * Starts one activity under Robolectric with native graphics, lets background work report back,
 * then prints every visible non-empty text in the window and saves a PNG of the window. The
 * activity is the launcher unless the screen system property names another activity class.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (README): the launcher, or the activity named by -Dscreen;
 * prints the window's visible texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		String screen = System.getProperty("screen", MainActivity.class.getName());
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
		// Fifty rounds of 40 ms give background work about two seconds to deliver its results
		// before the window is read.
		for (int i = 0; i < 50; i++) {
			// the app's background work (a playlist manager, say) reports back on the main looper
			Thread.sleep(40);
			host.serve();
		}
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The bitmap takes the decor view's laid-out size. The NATIVE graphics mode makes draw()
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	private static void printTexts(View view) {
		// Hidden views are skipped together with their whole subtree, so only what a user would
		// see gets printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
