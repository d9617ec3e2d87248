/*
 * Shows a shaped spy glass that follows the finger over an ImageViewer and lets listeners paint
 * image content inside it. After start registers the gesture listener, a touch down on a viewer
 * with an image adds a full-size overlay view and stores the cursor point. Moves update that
 * point, shift the overlay by the offset and redraw it, and touch up removes the overlay. On each
 * draw the shape is filled and then clipped, the draw-image event is raised, and the crosshair and
 * border are stroked. The appearance properties are read at draw time, so changes show on the next
 * redraw.
 */
package belvira.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.util.ArrayList;

import belvira.LeadEvent;
import belvira.LeadPointD;
import belvira.LeadRectD;
import belvira.LeadSizeD;

public class ImageViewerSpyGlassInteractiveMode  extends ImageViewerInteractiveMode {
	
	private ArrayList<SpyGlassDrawImageListener> drawImageListeners;
	private View overlayView;
	/**
	 * Centre of the spy glass in touch coordinates, overwritten on every down, move and up.
	 */
	private LeadPointD cursorPoint;
	private InteractiveSimpleOnGestureListener gestureListener;
	
	public ImageViewerSpyGlassInteractiveMode() {
		this.cursorPoint = new LeadPointD();
		// Defaults to a 200 by 200 rounded rectangle with 20-pixel corner radii, black fill,
		// border and fine crosshair, and 1-pixel lines with no offset.
		this.size = new LeadSizeD(200, 200);
		this.backgroundColor = Color.BLACK;
		this.borderColor = Color.BLACK;
		this.shape = SpyGlassShape.ROUND_RECTANGLE;
		this.borderThickness = 1.0;
		this.roundRectangleRadius = new LeadSizeD(20, 20);
		this.crosshair = SpyGlassCrosshair.FINE;
		this.crosshairColor = Color.BLACK;
		this.crosshairThickness = 1.0;
		this.offset = new LeadPointD(0, 0);
		this.ensureVisible = true;
		
		this.drawImageListeners = new ArrayList<SpyGlassDrawImageListener>();
		
		this.gestureListener = (new InteractiveSimpleOnGestureListener() {
				@Override
				public void onDown(Object sender, MotionEvent e) {
					if (!canStartWork(e)) return;
					
					final ImageViewer viewer = getImageViewer();
					if (!viewer.hasImage()) return;
					onWorkStarted(LeadEvent.getEmpty(ImageViewerSpyGlassInteractiveMode.this));
					
					addOverlayView(viewer);
					
					cursorPoint.setX(e.getX());
					cursorPoint.setY(e.getY());
					
					refreshOverlay();
					
				}
				
				@Override
				public void onUp(Object sender, MotionEvent e) {
					if (!isWorking()) return;
					
					onWorkCompleted(LeadEvent.getEmpty(ImageViewerSpyGlassInteractiveMode.this));
					
					final ImageViewer viewer = getImageViewer();
					removeOverlayView(viewer);
					
					cursorPoint.setX(e.getX());
					cursorPoint.setY(e.getY());
					
					refreshOverlay();
				}
				
				@Override
				public void onMove(Object sender, MotionEvent e) {
					if (!isWorking()) return;
					
					cursorPoint.setX(e.getX());
					cursorPoint.setY(e.getY());

					refreshOverlay();
					
				}
			});
	}
	
	private LeadSizeD size;
	
	public LeadSizeD getSize() {
		return this.size.clone();
	}
	
	public void setSize(LeadSizeD value) {
		// A null size is replaced by the empty size rather than stored as null, so the drawing
		// code can still read a width and height.
		size = value != null ? value.clone() : LeadSizeD.getEmpty();
		
	}
	
	private int backgroundColor;
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	public void setBackgroundColor(int value) {
		backgroundColor = value;
		
	}
	
	private int borderColor;
	
	public int getBorderColor() {
		return borderColor;
	}
	
	public void setBorderColor(int value) {
		borderColor = value;
		
	}
	
	private double borderThickness;
	
	public double getBorderThickness() {
		return borderThickness;
	}
	
	public void setBorderThickness(double value) {
		borderThickness = value;
		
	}
	
	
	private SpyGlassShape shape;
	
	public SpyGlassShape getShape() {
		return shape;
	}
	
	public void setShape(SpyGlassShape value) {
		shape = value;
	}
	
	
	private LeadSizeD roundRectangleRadius;
	
	public LeadSizeD getRoundRectangleRadius() {
		return this.roundRectangleRadius.clone();
	}
	
	public void setRoundRectangleRadius(LeadSizeD value) {
		roundRectangleRadius = value;
	}
	
	
	private SpyGlassCrosshair crosshair;
	
	public SpyGlassCrosshair getCrosshair() {
		return crosshair;
	}
	
	public void setCrosshair(SpyGlassCrosshair value) {
		crosshair = value;
	}
	
	
	private int crosshairColor;
	
	public int getCrosshairColor() {
		return crosshairColor;
	}
	
	public void setCrosshairColor(int value) {
		crosshairColor = value;
		
	}
	
	private double crosshairThickness;
	
	public double getCrosshairThickness() {
		return crosshairThickness;
	}
	
	public void setCrosshairThickness(double value) {
		crosshairThickness = value;
		
	}
	
	/**
	 * Shift applied to the overlay's content while the glass is shown; (0, 0) keeps the glass
	 * directly under the finger.
	 */
	private LeadPointD offset;
	
	public LeadPointD getOffset() {
		return this.offset.clone();
	}
	
	public void setOffset(LeadPointD value) {
		offset = value;
	}
	
	/**
	 * When true, the offset is flipped on any axis where applying it would push the glass past the
	 * viewer's edge.
	 */
	private boolean ensureVisible;
	
	public boolean getEnsureVisible() {
		return ensureVisible;
	}
	
	public void setEnsureVisible(boolean value) {
		ensureVisible = value;
	}
	
	public void addDrawImageListener(SpyGlassDrawImageListener listener) {
		this.drawImageListeners.add(listener);
	}
	
	/**
	 * Overridable hook whose base version passes the event to each draw-image listener in the
	 * order they were added.
	 */
	protected void onDrawImage(ImageViewerSpyGlassDrawImageEvent e) {
		this.fireDrawImage(e);
	}
	
	private void fireDrawImage(ImageViewerSpyGlassDrawImageEvent e) {
		for(SpyGlassDrawImageListener listener : this.drawImageListeners)
			listener.drawImage(e);
	}
	
	public void removeDrawImageListener(SpyGlassDrawImageListener listener) {
		this.drawImageListeners.remove(listener);
	}
	
	private void scrollToOffset() {
		if (this.overlayView == null)
			return;
		
		double scrollX = 0;
		double scrollY = 0;
		
		// With a zero offset the method returns before any scrolling, so the overlay keeps its
		// current scroll position.
		boolean hasOffset = !(this.offset.getX() == 0 && this.offset.getY() == 0);
		
		if (!hasOffset)
			return;
		
		final ImageViewer viewer = getImageViewer();
		
		
		// Worked example: a cursor at (100, 50) with a 200 by 200 glass gives a top of -50, and an
		// offset of (0, -100) would move it to -150, which is below 0. With ensureVisible, scrollY
		// therefore becomes -100 and the content moves down by 100 instead of up.
		LeadRectD spyGlassBounds = new LeadRectD(this.cursorPoint.getX() - (this.size.getWidth() / 2), this.cursorPoint.getY() - (this.size.getHeight() / 2),
				this.size.getWidth(), this.size.getHeight());
		
		// View.scrollTo moves drawn content by the negative of its arguments, so scrolling to the
		// negated offset shifts the glass by the offset itself.
		scrollX = -this.offset.getX();
		scrollY = -this.offset.getY();
		
		// Flip the offset when the shifted spy glass would leave the viewer
		if (this.ensureVisible &&
				((spyGlassBounds.getRight() + this.offset.getX()) > viewer.getWidth()
				|| (spyGlassBounds.getLeft() + this.offset.getX()) < 0)) {
			scrollX = +this.offset.getX();
		}
		
		if (this.ensureVisible &&
				((spyGlassBounds.getBottom() + this.offset.getY()) > viewer.getHeight()
				|| (spyGlassBounds.getTop() + this.offset.getY()) < 0)) {
			scrollY = +this.offset.getY();
		}
		
		// Skips scrollTo when the view is already at the target; scrollTo takes ints, so
		// fractional offsets are truncated.
		if (!(this.overlayView.getScrollX() == scrollX && this.overlayView.getScrollY() == scrollY))
			this.overlayView.scrollTo((int) scrollX, (int) scrollY);
		
	}
	
	private void refreshOverlay() {
		if (this.overlayView == null)
			return;
		
		// Scrolling first means the redraw that follows already uses the new position.
		scrollToOffset();
		
		this.overlayView.invalidate();
	}
	
	private void removeOverlayView(ImageViewer viewer) {
		if (this.overlayView == null) return;
		viewer.removeView(this.overlayView);				
		this.overlayView = null;
	}
	
	private void addOverlayView(final ImageViewer viewer) {
		if (this.overlayView != null) return;
		
		this.overlayView = (new View(viewer.getContext()) {
				@Override
				public void onDraw(Canvas canvas) {
					// Paints only while the mode is started and a gesture is running.
					if (isStarted() && isWorking())
						ImageViewerSpyGlassInteractiveMode.this.drawSpyGlass(canvas, ImageViewerSpyGlassInteractiveMode.this.cursorPoint);
				}
			});
		this.overlayView.setTag("ImageViewr_SpyGlassInteractiveMode_ViewTag");
		viewer.addView(this.overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	
	@Override
	public void start(ImageViewer viewer) {
		super.start(viewer);
		
		this.getInteractiveService().addSimpleGuestureListener(gestureListener);
		
	}
	
	@Override
	public void stop(ImageViewer viewer) {
		// Guarded so that stopping an idle mode, or stopping it twice, neither unregisters the
		// listener nor calls the base stop again.
		if (this.isStarted()) {
			this.getInteractiveService().removeSimpleGuestureListener(gestureListener);
			
			super.stop(viewer);
		}
	}
	
	@Override
	public String getName() {
		return "SpyGlass";
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	private void drawSpyGlass(Canvas canvas, LeadPointD cursorPoint) {
		// Bounds are centred on the cursor: a cursor at (300, 400) with size 200 by 200 gives left
		// 200, top 300, right 400 and bottom 500.
		RectF spyGlassBounds = new RectF((float) (cursorPoint.getX() - (size.getWidth() / 2)), (float) (cursorPoint.getY() - (size.getHeight() / 2)),
											(float) (cursorPoint.getX() + (size.getWidth() / 2)), (float) (cursorPoint.getY() + (size.getHeight() / 2)));
		
		float spyGlassLeft = spyGlassBounds.left;
		float spyGlassRight = spyGlassBounds.right;
		float spyGlassTop = spyGlassBounds.top;
		float spyGlassBottom = spyGlassBounds.bottom;
		
		Path spyClippingPath = new Path();
		// The path built here is used three times: as the background fill, as the clip for
		// listeners and as the border outline.
		switch(this.getShape()) {
		case RECTANGLE:
			spyClippingPath.addRect(spyGlassBounds, Path.Direction.CW);
			break;
			
		case ROUND_RECTANGLE:
			LeadSizeD roundRectSize = this.getRoundRectangleRadius();
			spyClippingPath.addRoundRect(spyGlassBounds, (float)roundRectSize.getWidth(), (float)roundRectSize.getHeight(), Path.Direction.CW);
			break;
			
		case ELLIPSE:
			spyClippingPath.addOval(spyGlassBounds, Path.Direction.CW);
			break;
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		paint.setStyle(Style.FILL);
		paint.setColor(backgroundColor);
		// The background is filled before listeners draw, so any area they leave untouched shows
		// backgroundColor.
		canvas.drawPath(spyClippingPath, paint);
		
		final ImageViewerSpyGlassDrawImageEvent e = new ImageViewerSpyGlassDrawImageEvent(this);
		e.setCanvas(canvas);
		final LeadRectD bounds = LeadRectD.fromLTRB(spyGlassLeft, spyGlassTop, spyGlassRight, spyGlassBottom);
		e.setDestinationRectangle(bounds);
		
		// Save and restore bracket the clip, so listener drawing stays inside the shape while the
		// crosshair and border drawn afterwards are not clipped.
		canvas.save();
		canvas.clipPath(spyClippingPath);
		this.onDrawImage(e);
		canvas.restore();
		
		paint.setStyle(Style.STROKE);

		// Only the FINE setting draws a crosshair: one vertical and one horizontal line through
		// the centre, each spanning the full bounds.
		if (this.getCrosshair() == SpyGlassCrosshair.FINE) {
			paint.setStrokeWidth((float) this.getCrosshairThickness());
			paint.setColor(this.getCrosshairColor());
			
			float centerX = (spyGlassLeft + spyGlassRight) / 2;
			float centerY = (spyGlassTop + spyGlassBottom) / 2;
			
			canvas.drawLine(centerX, spyGlassTop, centerX, spyGlassBottom, paint);
			canvas.drawLine(spyGlassLeft, centerY, spyGlassRight, centerY, paint);
		}
		
		// The border is stroked last so it sits on top of the image and crosshair; the same paint
		// is reused with the border settings.
		paint.setStrokeWidth((float) this.borderThickness);
		paint.setColor(borderColor);
		canvas.drawPath(spyClippingPath, paint);
	}
	
	
}
