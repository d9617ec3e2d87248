/*
 * Robolectric tests of ImageViewer with native graphics, so draw returns real rendered pixels that
 * the checks read by position. Each test starts with BASIC support unlocked and a fresh viewer
 * laid out at 100 x 100, and relocks support afterwards. The expected numbers follow from the
 * viewer's size and the image size passed to show. By the colour checks, the quadrant image reads
 * red at the top left and yellow at the bottom right. The later tests drive touch through
 * InteractiveService with a recording mode and check the exact order of the callbacks.
 */
package belvira.controls;

import static belvira.controls.TestViews.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import belvira.LeadEvent;
import belvira.LeadPoint;
import belvira.LeadPointD;
import belvira.LeadRectD;
import belvira.LeadSize;
import belvira.RasterException;
import belvira.RasterExceptionCode;
import belvira.RasterSupport;
import belvira.RasterSupportType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
	/**
	 * Tolerance for comparing doubles such as scale factors and converted coordinates.
	 */
	private static final double EPSILON = 1e-6;

	private Context context;
	private ImageViewer viewer;

	@Before
	public void setUp() {
		// Without this, setImageBitmap and the other gated calls throw RasterException, as the
		// last test shows.
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, false);
		context = RuntimeEnvironment.getApplication();
		viewer = new ImageViewer(context);
		layout(viewer, 100, 100);
	}

	@After
	public void tearDown() {
		// The lock is global, so it is restored for the tests that follow.
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, true);
	}

	private static void assertPoint(double x, double y, LeadPointD point) {
		assertEquals(x, point.getX(), EPSILON);
		assertEquals(y, point.getY(), EPSILON);
	}

	private static void assertRect(double left, double top, double width, double height, LeadRectD rect) {
		assertEquals(left, rect.getLeft(), EPSILON);
		assertEquals(top, rect.getTop(), EPSILON);
		assertEquals(width, rect.getWidth(), EPSILON);
		assertEquals(height, rect.getHeight(), EPSILON);
	}

	private static void assertOffset(int x, int y, LeadPoint offset) {
		assertEquals(x, offset.getX());
		assertEquals(y, offset.getY());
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

		// SRC_IN with white keeps each pixel's alpha and paints the pixel white.
		viewer.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
		assertEquals(Color.WHITE, draw(viewer).getPixel(25, 25));

		viewer.setEnableOwnerDraw(true);
		// With owner draw on, the viewer leaves the image undrawn, so the pixel stays transparent.
		assertEquals(Color.TRANSPARENT, draw(viewer).getPixel(25, 25));
	}

	@Test
	public void paintFlagsDecideFiltering() {
		// two pixels, black and white, stretched to the viewer's width
		viewer.setImageBitmap(Bitmap.createBitmap(new int[] { Color.BLACK, Color.WHITE }, 2, 1, Bitmap.Config.ARGB_8888));
		viewer.setSizeMode(ImageViewerSizeMode.STRETCH);
		layout(viewer, 100, 100);

		// Two source pixels stretched to 100 are 50 wide each. x 49 sits at the edge of the black
		// half, so filtering blends in some white, while no filtering keeps pure black.
		viewer.setPaintFlags(Paint.FILTER_BITMAP_FLAG);
		assertNotEquals(Color.BLACK, draw(viewer).getPixel(49, 50));

		viewer.setPaintFlags(0);
		assertEquals(Color.BLACK, draw(viewer).getPixel(49, 50));
	}

	@Test
	public void sizeModesAndScaleFactor() {
		// A 200 x 100 image in the 100 x 100 viewer. FIT takes min(100/200, 100/100) = 0.5,
		// FIT_HEIGHT gives 1 and FIT_WIDTH gives 0.5. STRETCH keeps both ratios: 0.5 across and 1
		// down.
		show(viewer, 200, 100);

		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		assertEquals(0.5, viewer.getCurrentScaleFactor(), EPSILON);
		viewer.setSizeMode(ImageViewerSizeMode.FIT_HEIGHT);
		assertEquals(1.0, viewer.getCurrentScaleFactor(), EPSILON);
		viewer.setSizeMode(ImageViewerSizeMode.FIT_WIDTH);
		assertEquals(0.5, viewer.getCurrentScaleFactor(), EPSILON);
		viewer.setSizeMode(ImageViewerSizeMode.STRETCH);
		assertEquals(0.5, viewer.getCurrentXScaleFactor(), EPSILON);
		assertEquals(1.0, viewer.getCurrentYScaleFactor(), EPSILON);

		viewer.setSizeMode(ImageViewerSizeMode.NONE);
		viewer.setScaleFactor(3);
		assertEquals(3, viewer.getCurrentScaleFactor(), EPSILON);
		// At scale 3 the image is 600 wide, and the scroll range is that width less the 100-pixel
		// viewer: 500.
		assertEquals(600, viewer.getScrollRange().getWidth() + 100);

		viewer.setSizeMode(ImageViewerSizeMode.ACTUAL_SIZE);
		// ACTUAL_SIZE also sets the stored scale factor back to 1.
		assertEquals(1, viewer.getScaleFactor(), EPSILON);
		assertEquals(1, viewer.getCurrentScaleFactor(), EPSILON);

		// Out-of-range values throw and leave the stored factor untouched.
		assertThrows(IllegalArgumentException.class, () -> viewer.setScaleFactor(0));
		assertThrows(IllegalArgumentException.class, () -> viewer.setScaleFactor(1001));
		assertEquals(1, viewer.getScaleFactor(), EPSILON);
	}

	@Test
	public void fitModesFollowTheViewerSize() {
		// A 50 x 25 image. FIT keeps 1 because the image already fits, while FIT_ALWAYS enlarges
		// it to min(100/50, 100/25) = 2.
		show(viewer, 50, 25);

		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		assertEquals(1, viewer.getCurrentScaleFactor(), EPSILON);
		viewer.setSizeMode(ImageViewerSizeMode.FIT_ALWAYS);
		assertEquals(2, viewer.getCurrentScaleFactor(), EPSILON);

		// At 200 x 300 the factor becomes min(200/50, 300/25) = 4. The image is then 200 x 100 and
		// centred 100 pixels down, so (10, 110) and (190, 190) fall in its first and last
		// quadrants.
		layout(viewer, 200, 300);
		assertEquals(4, viewer.getCurrentScaleFactor(), EPSILON);
		assertRect(0, 100, 200, 100, viewer.imageControlRectangle(false));
		assertEquals(RED, draw(viewer).getPixel(10, 110));
		assertEquals(YELLOW, draw(viewer).getPixel(190, 190));

		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		// Shrunk to 25 x 25, FIT reduces the factor to min(25/50, 25/25) = 0.5.
		layout(viewer, 25, 25);
		assertEquals(0.5, viewer.getCurrentScaleFactor(), EPSILON);
	}

	@Test
	public void orientationFlipsRotatesAndCorrectsAspectRatio() {
		// A 100 x 50 image centred in the 100 x 100 viewer starts at y 25, so (25, 30) is 5 pixels
		// into the top-left quadrant.
		show(viewer, 100, 50);
		// the image stands centred, 25 pixels down
		assertEquals(RED, draw(viewer).getPixel(25, 30));

		// Flip and reverse each bring a different quadrant under the same pixel, which tells the
		// two mirrorings apart.
		viewer.setFlip(true);
		assertEquals(BLUE, draw(viewer).getPixel(25, 30));
		viewer.setFlip(false);
		viewer.setReverse(true);
		assertEquals(GREEN, draw(viewer).getPixel(25, 30));
		viewer.setReverse(false);

		// 450 degrees is stored as 90. The turned image is 50 x 100 and centred across, at left
		// (100 - 50) / 2 = 25.
		viewer.setRotateAngle(450);
		assertEquals(90, viewer.getRotateAngle(), EPSILON);
		assertRect(25, 0, 50, 100, viewer.imageControlRectangle(false));
		viewer.setResizeOnRotate(false);
		assertEquals(100, viewer.imageControlRectangle(false).getWidth(), EPSILON);
		viewer.setRotateAngle(0);

		// A correction of 2 stretches the height of 50 to 100, so the image fills the viewer.
		viewer.setAspectRatioCorrection(2);
		assertRect(0, 0, 100, 100, viewer.imageControlRectangle(false));
		assertThrows(IllegalArgumentException.class, () -> viewer.setAspectRatioCorrection(0));
	}

	@Test
	public void resolutionScalesTheImage() {
		show(viewer, 100, 100);
		// An image resolution twice as high across as down halves the width. The 100 x 100 bitmap
		// counts as 50 x 100 and sits centred at left 25.
		viewer.setUseDpi(true);
		viewer.setImageDpiX(192);
		viewer.setImageDpiY(96);
		assertRect(25, 0, 50, 100, viewer.imageControlRectangle(false));
		assertEquals(50, viewer.getRealImageSize().getWidth(), EPSILON);
		assertEquals(100, viewer.getRealImageSize().getHeight(), EPSILON);

		// With DPI correction on, the expected size drops to 50 x 50, still centred.
		viewer.setEnableDpiCorrection(true);
		assertRect(25, 25, 50, 50, viewer.imageControlRectangle(false));

		// A screen resolution equal to the image's brings the image back to 100 x 100.
		viewer.setScreenDpiX(192);
		viewer.setScreenDpiY(192);
		assertRect(0, 0, 100, 100, viewer.imageControlRectangle(false));

		// A size set without a bitmap still counts as an image.
		viewer.setImageSize(new LeadSize(40, 30));
		assertNull(viewer.getImageBitmap());
		assertTrue(viewer.hasImage());
		assertEquals(40, viewer.getImageSize().getWidth(), EPSILON);
	}

	@Test
	public void alignmentPlacesASmallerImage() {
		// A 50 x 50 image centres at 25, 25, and its default zoom origin is the viewer centre.
		// NEAR and FAR move both the image and the origin to the matching corner.
		show(viewer, 50, 50);
		assertRect(25, 25, 50, 50, viewer.imageControlRectangle(false));
		assertEquals(RED, draw(viewer).getPixel(30, 30));
		assertPoint(50, 50, viewer.getDefaultZoomOrigin());

		viewer.setImageHorizontalAlignment(ControlAlignment.NEAR);
		viewer.setImageVerticalAlignment(ControlAlignment.NEAR);
		layout(viewer, 100, 100);
		assertEquals(RED, draw(viewer).getPixel(5, 5));
		assertPoint(0, 0, viewer.getDefaultZoomOrigin());

		viewer.setImageHorizontalAlignment(ControlAlignment.FAR);
		viewer.setImageVerticalAlignment(ControlAlignment.FAR);
		layout(viewer, 100, 100);
		assertRect(50, 50, 50, 50, viewer.imageControlRectangle(false));
		assertEquals(RED, draw(viewer).getPixel(55, 55));
		assertEquals(YELLOW, draw(viewer).getPixel(95, 95));
		assertPoint(100, 100, viewer.getDefaultZoomOrigin());
	}

	@Test
	public void scrollsWithinTheRange() {
		show(viewer, 200, 200);
		// The test reads children 1 and 2 as the two scroll bars. A 200 x 200 image in the 100 x
		// 100 viewer needs both, with a range of 200 - 100 = 100.
		View verticalBar = viewer.getChildAt(1);
		View horizontalBar = viewer.getChildAt(2);
		assertEquals(View.VISIBLE, verticalBar.getVisibility());
		assertEquals(View.VISIBLE, horizontalBar.getVisibility());
		assertEquals(100, viewer.getScrollRange().getWidth());

		// 500 clamps to the end of the range, 100; scrollBy(-30, -40) then gives 70, 60.
		viewer.setScrollOffset(new LeadPoint(500, 500));
		assertOffset(100, 100, viewer.getScrollOffset());
		viewer.scrollBy(-30, -40);
		assertOffset(70, 60, viewer.getScrollOffset());
		viewer.scrollTo(10, 20);
		assertOffset(10, 20, viewer.getScrollOffset());
		// At offset 10, 20, control pixel (95, 85) shows image pixel (105, 105), inside the yellow
		// quadrant that starts at 100.
		assertEquals(YELLOW, draw(viewer).getPixel(95, 85));

		// Centring subtracts half the view, 150 - 50 = 100 and 120 - 50 = 70, and both results lie
		// within the range.
		viewer.centerAtPoint(new LeadPointD(150, 120));
		assertOffset(100, 70, viewer.getScrollOffset());
	}

	@Test
	public void fittingAScrolledImageBringsTheOffsetBackIntoTheRange() {
		show(viewer, 300, 200);
		// A 300 x 200 image gives ranges of 200 and 100, so this offset sits at both maxima. Once
		// the image fits, both ranges are 0 and the offset returns to 0, 0.
		viewer.setScrollOffset(new LeadPoint(200, 100));
		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		layout(viewer, 100, 100);
		assertOffset(0, 0, viewer.getScrollOffset());
	}

	@Test
	public void scrollModesHiddenAndDisabled() {
		show(viewer, 200, 200);
		viewer.setScrollOffset(new LeadPoint(50, 50));

		// Hiding the bars resets the offset and then limits it to the range, so 500, -5 becomes
		// 100, 0.
		viewer.setScrollMode(ImageViewerScrollMode.HIDDEN);
		assertOffset(0, 0, viewer.getScrollOffset());
		assertEquals(View.INVISIBLE, viewer.getChildAt(1).getVisibility());
		viewer.setScrollOffset(new LeadPoint(500, -5));
		assertOffset(100, 0, viewer.getScrollOffset());

		// Unrestricted hidden scrolling keeps any offset; switching back to AUTO clamps it again.
		viewer.setRestrictHiddenScrollMode(false);
		viewer.setScrollOffset(new LeadPoint(500, -5));
		assertOffset(500, -5, viewer.getScrollOffset());
		viewer.setScrollMode(ImageViewerScrollMode.AUTO);
		assertOffset(100, 0, viewer.getScrollOffset());

		// Disabled scrolling ignores both calls and keeps 100, 0.
		viewer.setScrollMode(ImageViewerScrollMode.DISABLED);
		viewer.setScrollOffset(new LeadPoint(0, 0));
		viewer.scrollBy(-10, 10);
		assertOffset(100, 0, viewer.getScrollOffset());
	}

	@Test
	public void zoomKeepsTheOrigin() {
		show(viewer, 100, 100);
		// Image point 30, 40 starts at control 30, 40. At scale 2 it lies at 60, 80 in the scaled
		// image, so the offset must be 30, 40 to keep it in place.
		viewer.zoom(ImageViewerSizeMode.NONE, 2, new LeadPointD(30, 40));
		assertEquals(2, viewer.getScaleFactor(), EPSILON);
		assertOffset(30, 40, viewer.getScrollOffset());
		assertPoint(30, 40, viewer.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, new LeadPointD(30, 40)));
	}

	@Test
	public void zoomToRectFillsTheViewerFromAFitAndFromAScrolledView() {
		// An 800 x 800 image fitted into 400 x 400 is at 0.5, so the control rectangle at 150, 150
		// covers image 300 .. 500. Filling 400 pixels with 200 image pixels needs scale 2.
		viewer.setImageBitmap(quadrants(800, 800));
		layout(viewer, 400, 400);
		viewer.setSizeMode(ImageViewerSizeMode.FIT);
		viewer.zoomToRect(new LeadRectD(150, 150, 100, 100));
		assertEquals(2, viewer.getCurrentScaleFactor(), EPSILON);
		assertRect(0, 0, 400, 400, viewer.convertRect(CoordinateType.IMAGE, CoordinateType.CONTROL, new LeadRectD(300, 300, 200, 200)));

		// At scale 1 and offset 200, the control rectangle covers image 300 .. 400. 400 / 100
		// gives scale 4, and the rectangle's centre, 350, 350, lands at the viewer centre.
		viewer.setScaleFactor(1);
		viewer.setScrollOffset(new LeadPoint(200, 200));
		viewer.zoomToRect(new LeadRectD(100, 100, 100, 100));
		assertEquals(4, viewer.getCurrentScaleFactor(), EPSILON);
		assertPoint(200, 200, viewer.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, new LeadPointD(350, 350)));
	}

	@Test
	public void convertsBetweenControlAndImageCoordinates() {
		// Scale 2 and offset 10, 20: image point 5, 5 goes to 10, 10, and less the offset gives 0,
		// -10. The full image rectangle is 200 x 200 at -10, -20, clipped to the viewer when
		// asked. Its centre is at -10 + 100, -20 + 100 = 90, 80.
		show(viewer, 100, 100);
		viewer.setScaleFactor(2);
		layout(viewer, 100, 100);
		viewer.setScrollOffset(new LeadPoint(10, 20));

		assertPoint(0, -10, viewer.getTransform().transformPoint(new LeadPointD(5, 5)));
		assertPoint(5, 5, viewer.convertPoint(CoordinateType.CONTROL, CoordinateType.IMAGE, new LeadPointD(0, -10)));
		assertRect(5, 5, 10, 10, viewer.convertRect(CoordinateType.CONTROL, CoordinateType.IMAGE, new LeadRectD(0, -10, 20, 20)));
		assertRect(-10, -20, 200, 200, viewer.imageControlRectangle(false));
		assertRect(0, 0, 100, 100, viewer.imageControlRectangle(true));
		assertPoint(90, 80, viewer.getImageControlCenter());
	}

	@Test
	public void newImageResetOptionsDecideWhatIsReset() {
		// By default a new image resets the flip, the scale factor and the scroll offset.
		show(viewer, 200, 200);
		viewer.setFlip(true);
		viewer.setScaleFactor(2);
		viewer.setScrollOffset(new LeadPoint(30, 30));
		show(viewer, 200, 200);
		assertFalse(viewer.getFlip());
		assertEquals(1, viewer.getScaleFactor(), EPSILON);
		assertOffset(0, 0, viewer.getScrollOffset());

		// With SCROLL_OFFSET, only the offset is reset.
		viewer.setNewImageResetOptions(ImageViewerNewImageResetOptions.SCROLL_OFFSET.getValue());
		viewer.setFlip(true);
		viewer.setScaleFactor(2);
		viewer.setScrollOffset(new LeadPoint(30, 30));
		show(viewer, 200, 200);
		assertTrue(viewer.getFlip());
		assertEquals(2, viewer.getScaleFactor(), EPSILON);
		assertOffset(0, 0, viewer.getScrollOffset());

		// With NONE, the offset survives the new image; at the kept scale of 2 the range is 300,
		// so 30, 30 is valid.
		viewer.setNewImageResetOptions(ImageViewerNewImageResetOptions.NONE.getValue());
		viewer.setScrollOffset(new LeadPoint(30, 30));
		show(viewer, 200, 200);
		assertOffset(30, 30, viewer.getScrollOffset());
	}

	@Test
	public void batchedUpdatesTellTheTransformOnce() {
		show(viewer, 100, 100);
		// An array so that the lambda can count; a local int could not be changed from inside it.
		int[] transforms = new int[1];
		viewer.addTransformChangedListener(e -> transforms[0]++);

		// Changes inside the batch raise no transform event until endUpdate, which raises exactly
		// one; an unmatched endUpdate throws.
		viewer.beginUpdate();
		assertFalse(viewer.canUpdate());
		viewer.setScaleFactor(2);
		viewer.setFlip(true);
		assertEquals(0, transforms[0]);
		viewer.endUpdate();
		assertEquals(1, transforms[0]);
		assertTrue(viewer.canUpdate());

		assertThrows(UnsupportedOperationException.class, () -> viewer.endUpdate());
	}

	@Test
	public void raisesItsEvents() {
		List<String> events = new ArrayList<String>();
		viewer.addImageViewerDrawListener(new ImageViewerDrawListener() {
			public void preDraw(ImageViewerDrawEvent e) { events.add("preViewer"); }
			public void postDraw(ImageViewerDrawEvent e) { events.add("postViewer"); }
		});
		viewer.addImageDrawListener(new ImageDrawListener() {
			public void preDraw(ImageViewerDrawEvent e) { events.add("preImage"); }
			public void postDraw(ImageViewerDrawEvent e) {
				// drawn over the image
				e.getCanvas().drawColor(Color.CYAN);
				events.add("postImage");
			}
		});
		viewer.addScrollChangedListener(e -> events.add("scroll"));
		viewer.addTransformChangedListener(e -> events.add("transform"));
		viewer.addImageBitmapChangedListener(e -> events.add("bitmap"));
		viewer.addWorkingInteractiveModeChangedListener(e -> events.add("working"));
		// Property events are logged by name, for instance ScrollMode below.
		viewer.addPropertyChangedListener(e -> events.add(e.getPropertyName()));

		show(viewer, 200, 200);
		assertTrue(events.contains("bitmap"));
		events.clear();
		assertEquals(Color.CYAN, draw(viewer).getPixel(50, 50));
		// The viewer's draw callbacks wrap the image's, and postImage paints cyan over the image
		// at 50, 50.
		assertEquals(List.of("preViewer", "preImage", "postImage", "postViewer"), events);

		events.clear();
		viewer.setScrollOffset(new LeadPoint(10, 10));
		// Scrolling raises the scroll event before the transform event, and no property event.
		assertEquals(List.of("scroll", "transform"), events);

		events.clear();
		viewer.setScrollMode(ImageViewerScrollMode.DISABLED);
		assertEquals(List.of("ScrollMode"), events);

		events.clear();
		viewer.setTouchInteractiveMode(new ImageViewerRubberBandInteractiveMode());
		drag(viewer, 10, 10, 50, 50);
		// A drag in the rubber band mode raises the working mode event twice and nothing else.
		assertEquals(List.of("working", "working"), events);
	}

	@Test
	public void layoutAttributesSetTheViewerUp() throws Exception {
		// Each attribute set here is checked against its getter below, after the two-argument
		// constructor has read them.
		AttributeSet attrs = attributes("http://schemas.android.com/apk/res/" + context.getPackageName(),
				"imageviewer_newImageResetOptions", 1, "imageviewer_scrollMode", 1, "imageviewer_sizeMode", 4,
				"imageviewer_horizontalAlignment", 0, "imageviewer_verticalAlignment", 2,
				"imageviewer_screenDpiX", 120, "imageviewer_screenDpiY", 130, "imageviewer_imageDpiX", 300, "imageviewer_imageDpiY", 310,
				"imageviewer_rotateAngle", 90f, "imageviewer_scaleFactor", 2.5f, "imageviewer_aspectRatioCorrection", 1.5f,
				"imageviewer_enableOwnerDraw", true, "imageviewer_flip", true, "imageviewer_reverse", true,
				"imageviewer_resizeOnRotate", false, "imageviewer_restrictHiddenScrollMode", false,
				"imageviewer_useDpi", true, "imageviewer_enableDpiCorrection", true);

		ImageViewer configured = new ImageViewer(context, attrs);

		assertEquals(ImageViewerNewImageResetOptions.SCROLL_OFFSET.getValue(), configured.getNewImageResetOptions());
		assertEquals(ImageViewerScrollMode.HIDDEN, configured.getScrollMode());
		assertEquals(ImageViewerSizeMode.FIT_WIDTH, configured.getSizeMode());
		assertEquals(ControlAlignment.NEAR, configured.getImageHorizontalAlignment());
		assertEquals(ControlAlignment.FAR, configured.getImageVerticalAlignment());
		assertEquals(120, configured.getScreenDpiX());
		assertEquals(130, configured.getScreenDpiY());
		assertEquals(300, configured.getImageDpiX());
		assertEquals(310, configured.getImageDpiY());
		assertEquals(90, configured.getRotateAngle(), EPSILON);
		assertEquals(2.5, configured.getScaleFactor(), EPSILON);
		assertEquals(1.5, configured.getAspectRatioCorrection(), EPSILON);
		assertTrue(configured.getEnableOwnerDraw());
		assertTrue(configured.getFlip());
		assertTrue(configured.getReverse());
		assertFalse(configured.getResizeOnRotate());
		assertFalse(configured.getRestrictHiddenScrollMode());
		assertTrue(configured.getUseDpi());
		assertTrue(configured.getEnableDpiCorrection());
	}

	/** A mode that records what the service hands it. */
	private static class RecordingMode extends ImageViewerInteractiveMode {
		final List<String> calls = new ArrayList<String>();

		/**
		 * Kept in fields so that stop removes the same objects that start added.
		 */
		private final InteractiveSimpleOnGestureListener simple = new InteractiveSimpleOnGestureListener() {
			public void onDown(Object sender, MotionEvent e) { calls.add("down"); }
			public void onMove(Object sender, MotionEvent e) { calls.add("move"); }
			public void onUp(Object sender, MotionEvent e) { calls.add("up"); }
			// The action is logged to show which event a single tap carries.
			public void onSingleTap(Object sender, MotionEvent e) { calls.add("singleTap:" + e.getAction()); }
			public void onSingleTapUp(Object sender, MotionEvent e) { calls.add("singleTapUp"); }
			public void onDoubleTap(Object sender, MotionEvent e) { calls.add("doubleTap"); }
		};

		private final InteractiveOnPinchGestureListener pinch = new InteractiveOnPinchGestureListener() {
			public void onStarted(Object sender, PinchGestureEvent e) { calls.add("pinchStarted:" + (int) e.getDistance()); }
			public void onWorking(Object sender, PinchGestureEvent e) { calls.add("pinchWorking:" + (int) e.getDistance()); }
			// Logs the point's string form, which the test cuts off at '@', or null when there is
			// no point.
			public void onCompleted(Object sender, PinchGestureEvent e) { calls.add("pinchCompleted:" + e.getPosition1()); }
		};

		@Override
		public String getName() {
			return "Recording";
		}

		@Override
		public void start(ImageViewer viewer) {
			super.start(viewer);
			getInteractiveService().addSimpleGuestureListener(simple);
			getInteractiveService().addPinchGuestureListener(pinch);
		}

		@Override
		public void stop(ImageViewer viewer) {
			// A mode that is not started has nothing to remove, so a second stop does nothing.
			if (isStarted()) {
				getInteractiveService().removeSimpleGuestureListener(simple);
				getInteractiveService().removePinchGuestureListener(pinch);
				super.stop(viewer);
			}
		}
	}

	@Test
	public void interactiveServiceHandsTouchToTheModes() {
		show(viewer, 100, 100);
		InteractiveService service = viewer.getInteractiveService();
		// The service listens only while a touch mode is set.
		assertFalse(service.isListening());

		RecordingMode mode = new RecordingMode();
		viewer.setTouchInteractiveMode(mode);
		assertTrue(service.isListening());

		tap(viewer, 10, 10);
		// Down and up come from the service's switch and singleTapUp from the GestureDetector
		// right after. singleTap comes last, after the double-tap timeout, and carries the down
		// event.
		assertEquals(List.of("down", "up", "singleTapUp", "singleTap:" + MotionEvent.ACTION_DOWN), mode.calls);

		mode.calls.clear();
		doubleTap(viewer, 10, 10);
		assertTrue(mode.calls.contains("doubleTap"));

		mode.calls.clear();
		pinch(viewer, 50, 50, 20, 60);
		// Each pinch callback comes before the matching move or up because onTouch feeds the pinch
		// detector first. The second finger's pointer-down starts the pinch without any simple
		// callback.
		assertEquals(List.of("down", "pinchStarted:20", "pinchWorking:60", "move", "pinchCompleted:belvira.LeadPointD", "up"),
				mode.calls.stream().map(c -> c.replaceAll("@.*", "")).toList());

		// Replacing the service stops the mode and clears the touch mode, and neither service is
		// left listening.
		viewer.setInteractiveService(new InteractiveService(viewer));
		assertFalse(mode.isStarted());
		assertNull(viewer.getTouchInteractiveMode());
		assertFalse(service.isListening());
		assertFalse(viewer.getInteractiveService().isListening());
	}

	@Test
	public void pinchDetectorStartsOnlyWhenFingersAreApartAndCompletesOnCancel() {
		RecordingMode mode = new RecordingMode();
		viewer.setPinchInteractiveMode(mode);
		long time = android.os.SystemClock.uptimeMillis();
		// Puts pointer index 1 into the action, marking a second finger going down.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		// fingers 5 pixels apart start no pinch
		twoFingers(viewer, time, 0, MotionEvent.ACTION_POINTER_DOWN | pointer1, 10, 10, 15, 10);
		// The later move to 50 apart starts nothing either.
		twoFingers(viewer, time, 10, MotionEvent.ACTION_MOVE, 10, 10, 60, 10);
		assertFalse(mode.calls.stream().anyMatch(c -> c.startsWith("pinch")));

		twoFingers(viewer, time, 20, MotionEvent.ACTION_POINTER_DOWN | pointer1, 10, 10, 110, 10);
		twoFingers(viewer, time, 30, MotionEvent.ACTION_MOVE, 10, 10, 60, 10);
		// The pinch starts at 100 apart and works at 50, and a cancel completes it with no
		// position.
		twoFingers(viewer, time, 40, MotionEvent.ACTION_CANCEL, 10, 10, 60, 10);
		assertEquals(List.of("pinchStarted:100", "pinchWorking:50", "pinchCompleted:null"),
				mode.calls.stream().filter(c -> c.startsWith("pinch")).toList());

		// fingers on a line 30 degrees from the horizontal; the event keeps the angle unexposed
		List<Double> angles = new ArrayList<Double>();
		viewer.getInteractiveService().addPinchGuestureListener(new InteractiveOnPinchGestureListener() {
			// angle has no getter, so it is read from the private field.
			public void onStarted(Object sender, PinchGestureEvent e) { angles.add(ReflectionHelpers.getField(e, "angle")); }
			public void onWorking(Object sender, PinchGestureEvent e) { }
			public void onCompleted(Object sender, PinchGestureEvent e) { }
		});
		// The second finger is 50√3 ≈ 86.6 across and 50 down from the first. atan(50 / 86.6)
		// gives 30 degrees, at a distance of 100.
		twoFingers(viewer, time, 50, MotionEvent.ACTION_POINTER_DOWN | pointer1, 10, 10, 10 + 50 * (float) Math.sqrt(3), 60);
		assertEquals(30, angles.get(0), 0.001);
	}

	@Test
	public void interactiveModesNeedAService() {
		RecordingMode mode = new RecordingMode();
		// Without a service, setting a touch mode is ignored, while setting a pinch mode throws.
		viewer.setInteractiveService(null);

		viewer.setTouchInteractiveMode(mode);
		assertNull(viewer.getTouchInteractiveMode());
		assertThrows(RuntimeException.class, () -> viewer.setPinchInteractiveMode(mode));

		ImageViewer other = new ImageViewer(context);
		mode.start(other);
		// Starting a mode that is already started throws.
		assertThrows(RuntimeException.class, () -> mode.start(other));
	}

	@Test
	public void lockedBasicSupportRefusesGatedCalls() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, true);

		// A gated call throws before it changes anything: the viewer still has no image
		// afterwards.
		RasterException refused = assertThrows(RasterException.class, () -> viewer.setImageBitmap(quadrants(10, 10)));
		assertEquals(RasterExceptionCode.BASIC_NOT_ENABLED, refused.getCode());
		assertThrows(RasterException.class, () -> new ImageViewerPanZoomInteractiveMode());
		// While support is locked, even a null listener is refused.
		assertThrows(RasterException.class, () -> viewer.addImageDrawListener(null));
		assertFalse(viewer.hasImage());
	}
}
