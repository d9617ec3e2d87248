/*
 * These tests drive the viewer's touch modes under Robolectric with native graphics: pan/zoom,
 * centre-at, rubber band, zoom-to, spy glass and magnify glass. Each test shows a quadrants image
 * in a 100 x 100 viewer and installs a mode as the touch or pinch mode. It then sends synthetic
 * MotionEvents and checks scroll offsets, scale factors, drawn pixels, listener calls and the
 * viewer's children. Gestures come from the TestViews helpers or from down, move and up here,
 * which must be called in that order because move and up reuse the down time that down stores.
 */
package belvira.controls;

import static belvira.controls.TestViews.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import belvira.LeadPointD;
import belvira.LeadRectD;
import belvira.LeadSizeD;
import belvira.RasterSupport;
import belvira.RasterSupportType;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveModesTest {
	/**
	 * Tolerance for comparing double scale factors and rectangle edges.
	 */
	private static final double EPSILON = 1e-6;

	private ImageViewer viewer;
	/**
	 * Set by down and read by move and up, so their events carry one gesture's down time, with
	 * event times 0, 10 and 20 ms after it.
	 */
	private long downTime;

	@Before
	public void setUp() {
		// BASIC support is unlocked before the viewer is built, and tearDown locks it again so the
		// static setting does not carry into later tests.
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, false);
		viewer = new ImageViewer(RuntimeEnvironment.getApplication());
		// Gives the viewer its 100 x 100 size before any image is shown.
		layout(viewer, 100, 100);
	}

	@After
	public void tearDown() {
		RasterSupport.setLockedForTests(RasterSupportType.BASIC, true);
	}

	private void down(float x, float y) {
		downTime = SystemClock.uptimeMillis();
		touch(viewer, downTime, 0, MotionEvent.ACTION_DOWN, x, y);
		// lays out the overlay that a mode adds
		layout(viewer, 100, 100);
	}

	private void move(float x, float y) {
		touch(viewer, downTime, 10, MotionEvent.ACTION_MOVE, x, y);
	}

	private void up(float x, float y) {
		touch(viewer, downTime, 20, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void panZoomPansWithADragAndTogglesSizeWithADoubleTap() {
		show(viewer, 200, 200);
		viewer.setTouchInteractiveMode(new ImageViewerPanZoomInteractiveMode());

		// At scale 1 the 200 x 200 image overhangs the viewer, so the finger's travel becomes the
		// scroll: 60 - 30 = 30 and 60 - 20 = 40.
		drag(viewer, 60, 60, 30, 20);
		assertEquals(30, viewer.getScrollOffset().getX());
		assertEquals(40, viewer.getScrollOffset().getY());

		// Advances the clock a second so the double tap is not joined to the drag's taps.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		doubleTap(viewer, 50, 50);
		assertEquals(ImageViewerSizeMode.ACTUAL_SIZE, viewer.getSizeMode());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		doubleTap(viewer, 50, 50);
		assertEquals(ImageViewerSizeMode.FIT_WIDTH, viewer.getSizeMode());
		// Fit width puts the 200 px wide image in 100 px, giving 100 / 200 = 0.5.
		assertEquals(0.5, viewer.getCurrentScaleFactor(), EPSILON);
	}

	@Test
	public void panZoomPinchZoomsAboutItsCentre() {
		show(viewer, 100, 100);
		ImageViewerPanZoomInteractiveMode mode = new ImageViewerPanZoomInteractiveMode();
		// The touch mode is a different mode, so the zoom below can only come from the pan/zoom
		// mode set as the pinch mode.
		viewer.setTouchInteractiveMode(new ImageViewerCenterAtInteractiveMode());
		viewer.setPinchInteractiveMode(mode);

		// The fingers spread from 20 to 60 px apart, so 60 / 20 = 3 from scale 1. The image point
		// under the pinch centre, (40, 50), stays at control (40, 50) within a pixel.
		pinch(viewer, 40, 50, 20, 60);
		assertEquals(3, viewer.getScaleFactor(), EPSILON);
		LeadPointD centre = viewer.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, new LeadPointD(40, 50));
		assertEquals(40, centre.getX(), 1);
		assertEquals(50, centre.getY(), 1);
		// Once both fingers are up the mode has stopped working.
		assertFalse(mode.isWorking());
	}

	@Test
	public void panZoomDragsToZoomWhenPanAndPinchAreOff() {
		show(viewer, 100, 100);
		ImageViewerPanZoomInteractiveMode mode = new ImageViewerPanZoomInteractiveMode();
		mode.setEnablePan(false);
		mode.setEnablePinchZoom(false);
		viewer.setTouchInteractiveMode(mode);

		// up by 25 twice: 1 + 2 * 0.25 = 1.5, then 1.5 + 2 * 0.375
		drag(viewer, 50, 80, 50, 30);
		assertEquals(2.25, viewer.getScaleFactor(), EPSILON);
		// With the mode still installed on the viewer, changing its pan setting is expected to
		// throw.
		assertThrows(RuntimeException.class, () -> mode.setEnablePan(true));
	}

	@Test
	public void centerAtCentresTheTappedPoint() {
		show(viewer, 200, 200);
		viewer.setTouchInteractiveMode(new ImageViewerCenterAtInteractiveMode());

		// Centring control point (80, 70) in a 100 x 100 viewer scrolls by (80 - 50, 70 - 50) =
		// (30, 20).
		tap(viewer, 80, 70);
		assertEquals(30, viewer.getScrollOffset().getX());
		assertEquals(20, viewer.getScrollOffset().getY());
	}

	@Test
	public void rubberBandDrawsTheDashedRectangleAndReportsItsPoints() {
		show(viewer, 100, 100);
		ImageViewerRubberBandInteractiveMode mode = new ImageViewerRubberBandInteractiveMode();
		// The band runs from (10, 20) to (60, 70), so row y = 20 is its top edge. The loop below
		// samples x from 12 to 57, keeping 2 px, the border thickness, clear of the corners.
		// Dashes show as black pixels mixed with the image's red (x < 50) or green, and both kinds
		// must number more than 10.
		mode.setBorderThickness(2);
		List<String> events = new ArrayList<String>();
		List<Object> sources = new ArrayList<Object>();
		mode.addImageViewerRubberBandListener(new ImageViewerRubberBandListener() {
			public void onRubberBandStarted(ImageViewerRubberBandEvent e) { events.add("started " + points(e)); sources.add(e.getSource()); }
			public void onRubberBandWorking(ImageViewerRubberBandEvent e) { events.add("working " + points(e)); sources.add(e.getSource()); }
			public void onRubberBandCompleted(ImageViewerRubberBandEvent e) { events.add("completed " + points(e)); sources.add(e.getSource()); }
		});
		viewer.setTouchInteractiveMode(mode);

		down(10, 20);
		move(60, 70);
		Bitmap drawn = draw(viewer);
		int dark = 0;
		int image = 0;
		for (int x = 12; x < 58; x++) {
			dark += drawn.getPixel(x, 20) == Color.BLACK ? 1 : 0;
			image += drawn.getPixel(x, 20) == RED || drawn.getPixel(x, 20) == GREEN ? 1 : 0;
		}
		assertTrue("dashes", dark > 10 && image > 10);
		// While the band is showing the viewer has one more child than after up, so the overlay
		// the mode adds is removed when the gesture ends.
		assertEquals(4, viewer.getChildCount());

		up(60, 70);
		// Started reports the down point twice; working and completed report the down point and
		// the current point.
		assertEquals(List.of("started 10,20 10,20", "working 10,20 60,70", "completed 10,20 60,70"), events);
		// Every event's source is the mode, not the viewer.
		assertEquals(List.of(mode, mode, mode), sources);
		assertEquals(3, viewer.getChildCount());
	}

	private static String points(ImageViewerRubberBandEvent e) {
		// Coordinates are cast to int so events compare as plain text such as "10,20 60,70".
		return (int) e.getPoint1().getX() + "," + (int) e.getPoint1().getY() + " " + (int) e.getPoint2().getX() + "," + (int) e.getPoint2().getY();
	}

	@Test
	public void zoomToFillsTheViewerWithTheDraggedRectangle() {
		show(viewer, 100, 100);
		viewer.setTouchInteractiveMode(new ImageViewerZoomToInteractiveMode());

		// dragged from bottom right to top left
		drag(viewer, 70, 60, 20, 20);
		// The dragged rectangle is 50 x 40, so the scale that fills 100 x 100 is min(100 / 50, 100
		// / 40) = 2. Its centre (45, 40) becomes (90, 80) at scale 2, and less the viewer centre
		// 50 that gives the offset (40, 30).
		assertEquals(2, viewer.getScaleFactor(), EPSILON);
		assertEquals(40, viewer.getScrollOffset().getX());
		assertEquals(30, viewer.getScrollOffset().getY());
	}

	@Test
	public void spyGlassDrawsItsShapeCrosshairBorderAndImage() {
		show(viewer, 100, 100);
		ImageViewerSpyGlassInteractiveMode mode = new ImageViewerSpyGlassInteractiveMode();
		mode.setSize(new LeadSizeD(40, 40));
		mode.setShape(SpyGlassShape.RECTANGLE);
		mode.setBackgroundColor(Color.WHITE);
		mode.setCrosshairColor(Color.MAGENTA);
		mode.setCrosshairThickness(3);
		mode.setBorderColor(Color.CYAN);
		mode.setBorderThickness(4);
		List<LeadRectD> destinations = new ArrayList<LeadRectD>();
		mode.addDrawImageListener(e -> destinations.add(e.getDestinationRectangle()));
		viewer.setTouchInteractiveMode(mode);

		// A 40 x 40 glass at (50, 50) spans 30 to 70 on both axes.
		down(50, 50);
		Bitmap drawn = draw(viewer);
		// Inside the glass the white background shows, while (10, 10) outside still shows the
		// image's red. (50, 40) lies on the vertical crosshair at x = 50, and (30, 40) lies on the
		// left border.
		assertEquals(Color.WHITE, drawn.getPixel(40, 40));
		assertEquals(RED, drawn.getPixel(10, 10));
		assertEquals(Color.MAGENTA, drawn.getPixel(50, 40));
		assertEquals(Color.CYAN, drawn.getPixel(30, 40));
		// The draw-image listener is given the glass's destination rectangle, left 30 and width
		// 40.
		assertEquals(30, destinations.get(0).getLeft(), EPSILON);
		assertEquals(40, destinations.get(0).getWidth(), EPSILON);
		// (33, 33) is inside the rectangle's corner.
		assertEquals(Color.WHITE, drawn.getPixel(33, 33));

		mode.setShape(SpyGlassShape.ELLIPSE);
		// For the ellipse, (33, 33) is sqrt(17² + 17²) ≈ 24 from the centre, beyond the radius of
		// 20, so the image shows there.
		assertEquals(RED, draw(viewer).getPixel(33, 33));

		up(50, 50);
		// After up the glass is gone and (40, 40) shows the image again.
		assertEquals(RED, draw(viewer).getPixel(40, 40));
	}

	@Test
	public void spyGlassOffsetFlipsBackAtTheViewerEdges() {
		show(viewer, 100, 100);
		ImageViewerSpyGlassInteractiveMode mode = new ImageViewerSpyGlassInteractiveMode();
		mode.setSize(new LeadSizeD(40, 40));
		viewer.setTouchInteractiveMode(mode);

		mode.setOffset(new LeadPointD(0, -40));
		down(50, 70);
		// The fourth child is the overlay the mode adds, as in the rubber band test. Its scroll is
		// the negative of the offset, so an offset of -40 reads 40.
		View overlay = viewer.getChildAt(3);
		// Down at y = 70 with offset -40 centres the glass at 30, spanning 10 to 50 inside the
		// viewer, so the offset is kept.
		assertEquals(40, overlay.getScrollY());
		move(50, 15);
		// At y = 15 the glass would centre at -25 and leave the top, so the offset flips to +40.
		assertEquals(-40, overlay.getScrollY());
		up(50, 15);

		// the glass spans 30 to 70, so 40 to the right leaves the viewer
		mode.setOffset(new LeadPointD(40, 0));
		down(50, 50);
		// The flipped offset of -40 reads as a scrollX of 40.
		assertEquals(40, viewer.getChildAt(3).getScrollX());
		mode.setEnsureVisible(false);
		move(50, 50);
		// With ensureVisible off, the offset of +40 is kept even though the glass leaves the
		// viewer.
		assertEquals(-40, viewer.getChildAt(3).getScrollX());
	}

	@Test
	public void magnifyGlassMagnifiesTheImageAndUserViewsAndEndsItsWork() {
		show(viewer, 100, 100);
		ImageViewerMagnifyGlassInteractiveMode mode = new ImageViewerMagnifyGlassInteractiveMode();
		mode.setSize(new LeadSizeD(40, 40));
		mode.setShape(SpyGlassShape.RECTANGLE);
		mode.setCrosshair(SpyGlassCrosshair.NONE);
		int[] workingChanges = new int[1];
		viewer.addWorkingInteractiveModeChangedListener(e -> workingChanges[0]++);
		viewer.setTouchInteractiveMode(mode);

		// at twice the size, (52, 30) shows the image's (48.5, 37.5)
		down(45, 45);
		// The mode is the working mode while pressed and is cleared on up, and each of these two
		// changes fires the listener once.
		assertSame(mode, viewer.getWorkingInteractiveMode());
		assertEquals(RED, draw(viewer).getPixel(52, 30));
		up(45, 45);
		// Once the glass is gone, (52, 30) shows the image's green top-right quadrant.
		assertEquals(GREEN, draw(viewer).getPixel(52, 30));
		assertNull(viewer.getWorkingInteractiveMode());
		assertEquals(2, workingChanges[0]);

		View userView = new View(viewer.getContext());
		userView.setBackgroundColor(Color.CYAN);
		// The 30 x 30 cyan view is added as a child, and the viewer is laid out again so it gets
		// its size.
		viewer.addView(userView, new LayoutParams(30, 30));
		layout(viewer, 100, 100);
		down(20, 20);
		// The glass spans 0 to 40 around (20, 20), and (35, 35) magnifies to 20 + 15 / 2 = 27.5,
		// which lies inside the user view. So the magnified picture includes user views.
		assertEquals(Color.CYAN, draw(viewer).getPixel(35, 35));
		up(20, 20);
		// Without the glass, (35, 35) lies outside the 30 x 30 view and shows the image.
		assertEquals(RED, draw(viewer).getPixel(35, 35));
	}
}
