/*
 * Robolectric runs the activity inside a JUnit test with native graphics, so drawing the decor
 * view yields real pixels. The mdpi qualifier makes one dp one pixel. A licence refusal ends the
 * run with a printed message instead of a test failure.
 */
package belvira.controls.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

import belvira.RasterException;

/**
 * Runs ExampleActivity on a 360 x 640 screen with Robolectric as the host, writes what it shows to
 * target/example.png and prints it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {
	@Test
	public void run() throws IOException {
		ExampleActivity activity;
		try {
			// setup() takes the activity through create, start, resume and visible, so anything
			// onCreate throws surfaces here.
			activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		} catch (RuntimeException e) {
			// The RasterException may arrive wrapped inside other exceptions, so every cause in
			// the chain is checked.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof RasterException) {
					System.out.println("The licence check refused: " + cause.getMessage());
					return;
				}
			}
			// Any other failure is rethrown so that the test fails.
			throw e;
		}
		// Runs the tasks still queued on the main looper before the window is drawn.
		ShadowLooper.shadowMainLooper().idle();

		View window = activity.getWindow().getDecorView();
		// A decor view with zero width or height would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The target directory must already exist, or opening the stream fails with an
		// IOException.
		try (FileOutputStream out = new FileOutputStream("target/example.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Bitmap image = activity.viewer.getImageBitmap();
		System.out.println("Image " + image.getWidth() + " x " + image.getHeight() + ", scale factor "
				+ activity.viewer.getCurrentScaleFactor() + ", scroll offset " + activity.viewer.getScrollOffset().getX()
				+ ", " + activity.viewer.getScrollOffset().getY() + "; picture in target/example.png");
	}
}
