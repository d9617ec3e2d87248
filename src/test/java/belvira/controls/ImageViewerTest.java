package belvira.controls;

import static belvira.controls.TestViews.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import belvira.RasterSupport;
import belvira.RasterSupportType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	private Context context;
	private ImageViewer viewer;

	@Before
	public void setUp() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, false);
		context = RuntimeEnvironment.getApplication();
		viewer = new ImageViewer(context);
		layout(viewer, 100, 100);
	}

	@After
	public void tearDown() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, true);
	}

	@Test
	public void showsImageThroughItsTransform() {
		Bitmap bitmap = quadrants(100, 100);
		viewer.setImageBitmap(bitmap);
		layout(viewer, 100, 100);

		assertTrue(viewer.hasImage());
		assertSame(bitmap, viewer.getImageBitmap());
		assertEquals(RED, draw(viewer).getPixel(25, 25));
		assertEquals(YELLOW, draw(viewer).getPixel(75, 75));

		viewer.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		assertEquals(Color.WHITE, draw(viewer).getPixel(25, 25));

		viewer.setEnableOwnerDraw(true);
		assertEquals(Color.TRANSPARENT, draw(viewer).getPixel(25, 25));
	}
}
