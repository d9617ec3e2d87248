/*
 * Builds the screen once in onCreate. It asks for a window with no title, puts the generated
 * bitmap in a viewer, and makes that viewer the activity's whole content view.
 */
package belvira.controls.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Window;

import belvira.controls.ImageViewerPanZoomInteractiveMode;
import belvira.controls.ImageViewerSizeMode;
import belvira.controls.RasterImageViewer;

/**
 * Shows a bitmap of coloured bands in a RasterImageViewer, fitted, with one pan and zoom mode as
 * its touch mode: it takes pinches too.
 */
public class ExampleActivity extends Activity {
	/**
	 * Package-private so that ExampleLauncher can read the viewer's image, scale factor and scroll
	 * offset after setup.
	 */
	RasterImageViewer viewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		viewer = new RasterImageViewer(this);
		viewer.setImageBitmap(bands(800, 400));
		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		viewer.setTouchInteractiveMode(new ImageViewerPanZoomInteractiveMode());

		setContentView(viewer);
	}

	private static Bitmap bands(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < colors.length; i++) {
			paint.setColor(colors[i]);
			// Multiplying before dividing lets integer rounding place the band edges with no gaps
			// and puts the last edge exactly on the width: 800 wide with four colours gives edges
			// 0, 200, 400, 600, 800.
			canvas.drawRect(i * width / colors.length, 0, (i + 1) * width / colors.length, height, paint);
		}
		return bitmap;
	}
}
