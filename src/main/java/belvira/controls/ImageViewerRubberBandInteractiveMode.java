/*
 * Lets the user drag out a dashed rectangle over an ImageViewer and reports its two corners to
 * registered listeners. After start registers the gesture listener, a touch down on a viewer with
 * an image sets both corners to the touch point, adds a full-size overlay view and fires the
 * started event. Each move shifts only the end corner, redraws the overlay and fires the working
 * event. Lifting the finger removes the overlay and fires the completed event. The corners and the
 * border paint are shared by the gesture callbacks and the overlay's drawing.
 */
package belvira.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.util.ArrayList;

import belvira.LeadEvent;
import belvira.LeadPointD;

public class ImageViewerRubberBandInteractiveMode extends ImageViewerInteractiveMode {
	/**
	 * Set at touch down and then left alone while endPoint follows the finger; both hold
	 * MotionEvent coordinates and are reused for every gesture.
	 */
	private LeadPointD startPoint;
	private LeadPointD endPoint;
	/**
	 * A single paint holds all of the band's styling, so the color, thickness and style setters
	 * take effect on the next redraw.
	 */
	private Paint borderPaint;
	private ArrayList<ImageViewerRubberBandListener> rubberBandListeners;
	/**
	 * Non-null only between touch down and touch up; the invalidate and remove helpers return
	 * early when it is null.
	 */
	private View rubberBandView;
	
	/**
	 * Gets/sets border color of the rubber band rectangle
	 * @return border color
	 */
	public int getBorderColor() {
		return this.borderPaint.getColor();
	}
	
	public void setBorderColor(int value) {
		this.borderPaint.setColor(value);
	}
	
	/**
	 * Gets/sets border thickness of the rubber band rectangle
	 * @return Border thickness
	 */
	public int getBorderThickness() {
		// Stroke width is a float and the cast truncates it, so a width of 2.7 reads back as 2.
		return (int) this.borderPaint.getStrokeWidth();
	}
	
	public void setBorderThickness(int value) {
		this.borderPaint.setStrokeWidth(value);
	}
	
	/**
	 * Gets/sets border style of the rubber band rectangle
	 * @return Border style
	 */
	public PathEffect getBorderStyle() {
		return this.borderPaint.getPathEffect();
	}
	
	public void setBorderStyle(PathEffect value) {
		this.borderPaint.setPathEffect(value);
	}
	
	protected void onRubberBandWorking(ImageViewerRubberBandEvent e) {
		for(ImageViewerRubberBandListener listener : this.rubberBandListeners)
			listener.onRubberBandWorking(e);
	}
	
	protected void onRubberBandStarted(ImageViewerRubberBandEvent e) {
		for(ImageViewerRubberBandListener listener : this.rubberBandListeners)
			listener.onRubberBandStarted(e);
	}
	
	protected void onRubberBandCompleted(ImageViewerRubberBandEvent e) {
		for(ImageViewerRubberBandListener listener : this.rubberBandListeners)
			listener.onRubberBandCompleted(e);
	}
	
	/*
     *  Removes the passed ImageViewerRubberBandListener object from the invocation list.
     */
	public void removeImageViewerRubberBandListener(ImageViewerRubberBandListener listener) {
		this.rubberBandListeners.remove(listener);
	}
	
	/**
	 * Duplicates are kept, so a listener added twice gets each event twice, and each remove call
	 * drops only one occurrence.
	 */
	public void addImageViewerRubberBandListener(ImageViewerRubberBandListener listener) {
		this.rubberBandListeners.add(listener);
	}
	
	private void invalidateRubberBandView() {
		if (this.rubberBandView == null) return;
		this.rubberBandView.invalidate();
	}
	
	@Override
	public String getName() {
		return "RubberBand";
	}
	
	private void removeRubberBandView(ImageViewer viewer) {
		if (this.rubberBandView == null) return;
		viewer.removeView(this.rubberBandView);
		this.rubberBandView = null;
	}
	
	private void addRubberBandView(final ImageViewer viewer) {
		if (this.rubberBandView != null) return;
		
		// The overlay paints only while the mode is started and a drag is in progress, so a redraw
		// at any other time draws nothing.
		this.rubberBandView = (new View(viewer.getContext()) {
				@Override
				public void onDraw(Canvas canvas) {
					if (isStarted() && isWorking())
						ImageViewerRubberBandInteractiveMode.this.drawRubberBand(canvas);
				}
			});
		// Sized to fill the viewer so the band can reach any part of it.
		viewer.addView(this.rubberBandView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	private InteractiveSimpleOnGestureListener gestureListener;
	
	public ImageViewerRubberBandInteractiveMode() {
		this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setColor(Color.BLACK);
		this.borderPaint.setStrokeWidth(1);
		// Draws 5-pixel dashes with 5-pixel gaps, starting 1 pixel into the pattern; the stroke
		// style outlines the rectangle without filling it.
		this.borderPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 1));
		this.startPoint = new LeadPointD(0, 0);
		this.endPoint = new LeadPointD(0, 0);
		this.rubberBandListeners = new ArrayList<ImageViewerRubberBandListener>();
		
		this.gestureListener = (new InteractiveSimpleOnGestureListener() {
				@Override
				public void onDown(Object sender, MotionEvent e) {
					// Returning here skips onWorkStarted, the overlay and the started event.
					if (!canStartWork(e)) return;
					
					final ImageViewer viewer = getImageViewer();
					if (!viewer.hasImage()) return;
					
					onWorkStarted(LeadEvent.getEmpty(ImageViewerRubberBandInteractiveMode.this));
					
					// Both corners start at the touch point, so the first band has zero size: a
					// touch at (40, 60) gives (40, 60)-(40, 60).
					startPoint.setX(e.getX());
					startPoint.setY(e.getY());
					endPoint.setX(e.getX());
					endPoint.setY(e.getY());
					
					addRubberBandView(viewer);
					
					ImageViewerRubberBandEvent e2 = new ImageViewerRubberBandEvent(ImageViewerRubberBandInteractiveMode.this);
					e2.setPoint1(startPoint);
					e2.setPoint2(endPoint);
					
					onRubberBandStarted(e2);
				}
				
				@Override
				public void onUp(Object sender, MotionEvent e) {
					// An up with no drag in progress is ignored.
					if (!isWorking()) return;
					
					onWorkCompleted(LeadEvent.getEmpty(ImageViewerRubberBandInteractiveMode.this));
					
					// The overlay is invalidated and then detached, and the completed event
					// carries the last corners that onMove set.
					invalidateRubberBandView();
					
					final ImageViewer viewer = getImageViewer();
					removeRubberBandView(viewer);
					
					ImageViewerRubberBandEvent e2 = new ImageViewerRubberBandEvent(ImageViewerRubberBandInteractiveMode.this);
					e2.setPoint1(startPoint);
					e2.setPoint2(endPoint);
					
					onRubberBandCompleted(e2);
				}
				
				@Override
				public void onMove(Object sender, MotionEvent e) {
					if (!isWorking()) return;
					
					endPoint.setX(e.getX());
					endPoint.setY(e.getY());
					
					invalidateRubberBandView();
					
					ImageViewerRubberBandEvent e2 = new ImageViewerRubberBandEvent(ImageViewerRubberBandInteractiveMode.this);
					e2.setPoint1(startPoint);
					e2.setPoint2(endPoint);
					
					onRubberBandWorking(e2);
				}
			});
	}
	
	@Override
	public void start(ImageViewer viewer) {
		super.start(viewer);
		
		this.getInteractiveService().addSimpleGuestureListener(this.gestureListener);
		
	}
	
	@Override
	public void stop(ImageViewer viewer) {
		// Guarded so that stopping a mode that never started, or stopping it twice, neither
		// unregisters the listener nor calls the base stop again.
		if (this.isStarted()) {
			this.getInteractiveService().removeSimpleGuestureListener(this.gestureListener);
			
			super.stop(viewer);
		}
	}
	
	
	private void drawRubberBand(Canvas canvas) {
		canvas.drawRect((float) this.startPoint.getX(), (float) this.startPoint.getY(), (float) this.endPoint.getX(), (float) this.endPoint.getY(), this.borderPaint);
	}
}
