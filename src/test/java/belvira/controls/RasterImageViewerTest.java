/*
 * These tests check how RasterImageViewer turns a RasterImage into the bitmap it shows and keeps
 * it in step. They cover the conversion width limit, the dpi taken from the bitmap's density (96
 * when none is set) and freeing of replaced images. They also cover change notifications by flag,
 * linked conversions, images that are still loading and the wrapping of plain bitmaps. Test images
 * are quadrants bitmaps converted with RasterImageConverter, so pixel colours identify regions.
 */
package belvira.controls;

import static belvira.controls.TestViews.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import belvira.RasterException;
import belvira.RasterImage;
import belvira.RasterImageChangedFlags;
import belvira.RasterSupport;
import belvira.RasterSupportType;
import belvira.converters.ConvertFromImageData;
import belvira.converters.ConvertFromImageOptions;
import belvira.converters.ConvertToImageOptions;
import belvira.converters.RasterImageConverter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterImageViewerTest {
	private RasterImageViewer viewer;

	@Before
	public void setUp() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, false);
		viewer = new RasterImageViewer(RuntimeEnvironment.getApplication());
		layout(viewer, 100, 100);
	}

	@After
	public void tearDown() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, true);
	}

	private static Bitmap bitmap(int width, int height, int density) {
		// A mutable copy lets the density be set here and lets a test erase the pixels later.
		Bitmap bitmap = quadrants(width, height).copy(Bitmap.Config.ARGB_8888, true);
		// The density becomes the image's dpi; DENSITY_NONE leads the viewer to report 96.
		bitmap.setDensity(density);
		return bitmap;
	}

	private static RasterImage image(Bitmap bitmap, ConvertFromImageOptions options) {
		ConvertFromImageData data = new ConvertFromImageData();
		// The options travel as their int value.
		data.setOptions(options.getValue());
		return RasterImageConverter.convertFromBitmap(bitmap, data);
	}

	@Test
	public void showsARasterImageWithinTheConversionLimits() {
		int[] changes = new int[1];
		viewer.addImageChangedListener(e -> changes[0]++);
		RasterImage first = image(bitmap(200, 100, 300), ConvertFromImageOptions.NONE);

		viewer.setImage(first);
		assertSame(first, viewer.getImage());
		assertEquals(200, viewer.getImageBitmap().getWidth());
		assertEquals(RED, viewer.getImageBitmap().getPixel(10, 10));
		assertEquals(300, viewer.getImageDpiX());
		// The first image set fires one image-changed event.
		assertEquals(1, changes[0]);

		viewer.setMaximumImageConversionWidth(50);
		viewer.setImage(image(bitmap(200, 100, Bitmap.DENSITY_NONE), ConvertFromImageOptions.NONE));
		// The 50 px width limit scales the 200 x 100 image to 50 x 25, keeping its aspect ratio,
		// while getImageSize still reports the image's own 200.
		assertEquals(50, viewer.getImageBitmap().getWidth());
		assertEquals(25, viewer.getImageBitmap().getHeight());
		assertEquals(200, viewer.getImageSize().getWidth(), 0);
		assertEquals(96, viewer.getImageDpiY());
		// Replacing the image disposed of the one it held.
		assertTrue(first.isDisposed());
		assertEquals(2, changes[0]);

		RasterImage kept = viewer.getImage();
		// With auto-free off, clearing the image leaves the old one undisposed.
		viewer.setAutoFreeImages(false);
		viewer.setImage(null);
		assertFalse(kept.isDisposed());
		assertFalse(viewer.hasImage());
	}

	@Test
	public void aFailedConversionLeavesTheViewerEmpty() {
		viewer.setImage(image(bitmap(200, 100, 300), ConvertFromImageOptions.NONE));
		// A width limit of 0 makes the next conversion fail.
		viewer.setMaximumImageConversionWidth(0);

		assertThrows(RasterException.class, () -> viewer.setImage(image(bitmap(200, 100, 300), ConvertFromImageOptions.NONE)));
		// After the failure the viewer holds no image and falls back to 96 dpi.
		assertNull(viewer.getImage());
		assertFalse(viewer.hasImage());
		assertEquals(96, viewer.getImageDpiX());
	}

	@Test
	public void followsTheChangesTheImageReports() {
		Bitmap pixels = bitmap(100, 100, 300);
		// LINK_IMAGE makes the image read the bitmap's pixels, so erasing them changes what the
		// image holds.
		RasterImage image = image(pixels, ConvertFromImageOptions.LINK_IMAGE);
		viewer.setImage(image);
		viewer.setScaleFactor(2);
		Bitmap shown = viewer.getImageBitmap();

		pixels.eraseColor(BLUE);
		image.notifyChanged(RasterImageChangedFlags.NONE);
		// The NONE flag leaves the shown bitmap object as it was.
		assertSame(shown, viewer.getImageBitmap());
		image.notifyChanged(RasterImageChangedFlags.DATA);
		// DATA rebuilds the bitmap with the new pixels but keeps the scale of 2, even though the
		// reset options are ALL, so a data change is not treated as a new image.
		assertEquals(BLUE, viewer.getImageBitmap().getPixel(10, 10));
		assertEquals(2, viewer.getScaleFactor(), 0);
		assertEquals(ImageViewerNewImageResetOptions.ALL.getValue(), viewer.getNewImageResetOptions());
	}

	@Test
	public void linkedConversionReusesTheLinkedBitmapUnlessThePageChanged() {
		viewer.setConvertToImageOptions(ConvertToImageOptions.LINK_IMAGE.getValue());
		RasterImage image = image(bitmap(100, 100, 300), ConvertFromImageOptions.NONE);
		viewer.setImage(image);
		Bitmap linked = viewer.getImageBitmap();
		// With LINK_IMAGE convert-to options, the shown bitmap is the one linked to the image.
		assertSame(linked, RasterImageConverter.getLinkedImage(image));

		image.notifyChanged(RasterImageChangedFlags.DATA);
		// A DATA change reuses the linked bitmap, while a PAGE change builds a new one and links
		// that instead.
		assertSame(linked, viewer.getImageBitmap());
		image.notifyChanged(RasterImageChangedFlags.PAGE);
		assertNotSame(linked, viewer.getImageBitmap());
		assertSame(viewer.getImageBitmap(), RasterImageConverter.getLinkedImage(image));
	}

	@Test
	public void showsALoadingImageOnceItsLoadCompletes() {
		int[] bitmaps = new int[1];
		viewer.addImageBitmapChangedListener(e -> bitmaps[0]++);
		RasterImage image = image(bitmap(100, 100, 300), ConvertFromImageOptions.NONE);
		image.setLoading(true);

		viewer.setImage(image);
		assertSame(image, viewer.getImage());
		// While the image is loading the viewer holds it but shows nothing.
		assertFalse(viewer.hasImage());

		image.setLoading(false);
		// Ending the load shows the image with its own dpi.
		assertTrue(viewer.hasImage());
		assertEquals(300, viewer.getImageDpiX());

		int shown = bitmaps[0];
		image.setLoading(true);
		image.setLoading(false);
		// A second load cycle on the image already shown fires no further bitmap change.
		assertEquals(shown, bitmaps[0]);
	}

	@Test
	public void aLoadCompletedAfterTheViewerMovedOnIsIgnored() {
		// Auto-free is off so the replaced loading image stays usable for the second half.
		viewer.setAutoFreeImages(false);
		RasterImage loading = image(bitmap(100, 100, 300), ConvertFromImageOptions.NONE);
		loading.setLoading(true);
		viewer.setImage(loading);
		viewer.setImage(null);
		loading.setLoading(false);
		// A load that ends after the viewer was cleared shows nothing.
		assertFalse(viewer.hasImage());

		loading.setLoading(true);
		viewer.setImage(loading);
		RasterImage shown = image(bitmap(100, 100, 300), ConvertFromImageOptions.NONE);
		viewer.setImage(shown);
		int[] bitmaps = new int[1];
		viewer.addImageBitmapChangedListener(e -> bitmaps[0]++);
		shown.notifyChanged(RasterImageChangedFlags.DATA);
		// One DATA change's count of bitmap events is the yardstick for the checks below.
		int oneRebuild = bitmaps[0];
		loading.setLoading(false);
		// The old image's load ending adds nothing, yet the shown image's next DATA change still
		// adds the same count, so the viewer stays subscribed to the shown image.
		assertEquals(oneRebuild, bitmaps[0]);
		shown.notifyChanged(RasterImageChangedFlags.DATA);
		assertEquals(2 * oneRebuild, bitmaps[0]);
	}

	@Test
	public void wrapsBitmapsIntoRasterImages() {
		Bitmap bitmap = bitmap(60, 40, 200);
		viewer.setImageBitmap(bitmap);
		RasterImage wrapped = viewer.getImage();
		// A plain bitmap is wrapped in a RasterImage with the bitmap's size and density, and by
		// default it is not linked.
		assertEquals(60, wrapped.getImageWidth());
		assertEquals(200, viewer.getImageDpiX());
		assertNull(RasterImageConverter.getLinkedImage(wrapped));

		viewer.updateImageFromBitmap();
		assertNotSame(wrapped, viewer.getImage());
		// Re-wrapping builds a new image and disposes of the old one.
		assertTrue(wrapped.isDisposed());

		viewer.setConvertFromImageOptions(ConvertFromImageOptions.LINK_IMAGE.getValue());
		Bitmap other = bitmap(30, 20, Bitmap.DENSITY_NONE);
		viewer.setImageBitmap(other);
		// With LINK_IMAGE convert-from options, the wrap links the given bitmap, and DENSITY_NONE
		// gives 96 dpi.
		assertSame(other, RasterImageConverter.getLinkedImage(viewer.getImage()));
		assertEquals(96, viewer.getImageDpiX());
	}
}
