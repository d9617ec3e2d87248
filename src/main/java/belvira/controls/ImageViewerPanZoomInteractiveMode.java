/*
 * Pans and zooms the viewer from touch gestures. A pinch listener scales around the midpoint of
 * the two starting fingers. A simple-gesture listener pans by drag, zooms by vertical drag when
 * pan and pinch zoom are both off, and switches between actual size and fit width on double tap.
 * Both listeners are added on start and removed on stop. The pinching flag keeps the one-finger
 * handlers idle during a pinch.
 */
package belvira.controls;

import android.view.MotionEvent;

import belvira.LeadEvent;
import belvira.LeadPoint;
import belvira.LeadPointD;

public class ImageViewerPanZoomInteractiveMode extends 	ImageViewerInteractiveMode{

	boolean enablePinchZoom = true;
	boolean enablePan = true;
	boolean enableZoom;
	boolean zoomAtCenter;
	double minimumScaleFactor;

	private InteractiveOnPinchGestureListener pinchListener;
	private double lastPinchDistance;
	private LeadPointD pinchCenter;
	boolean zoomOnDrag;
	boolean pinching;
	
	boolean actualSizeToggled;
	
	
	public boolean getEnableZoom()
	{
		return enableZoom;
	}
	
	LeadPointD lastTouchPoint ;
	
	
	private InteractiveSimpleOnGestureListener simpleGestureListener;




	public ImageViewerPanZoomInteractiveMode()
	{
		enableZoom = true;
		// Lower bound for zooms; pinch and drag zooms that would reach this value or go below it
		// are skipped.
		this.minimumScaleFactor = 0.1f;
		lastPinchDistance = 0;
		zoomOnDrag = false;
		pinching = false;
		actualSizeToggled = false;
		pinchCenter = new LeadPointD();
		lastTouchPoint = new LeadPointD();

		pinchListener = new InteractiveOnPinchGestureListener(){

			@Override
			public void onCompleted(Object sender, PinchGestureEvent e) {

				if(isWorking())
				{
					onWorkCompleted(LeadEvent.getEmpty(ImageViewerPanZoomInteractiveMode.this));
					pinching = false;
				}
			
			}

			@Override
			public void onWorking(Object sender, PinchGestureEvent e) {

				if(!isWorking() || !pinching)
					return;

				ImageViewer viewer = getImageViewer();

				// Scales the current factor by the ratio of new to previous finger distance; e.g.
				// factor 1.5 with the distance growing from 200 to 240 gives 1.8.
				double scale = viewer.getCurrentScaleFactor() * e.getDistance() /lastPinchDistance;


				if(scale > minimumScaleFactor)
					viewer.zoom(ImageViewerSizeMode.NONE, scale,pinchCenter);

				// The distance is updated even when the zoom was skipped, so the next step
				// compares against the latest spread.
				lastPinchDistance = e.getDistance();
			}

			@Override
			public void onStarted(Object sender, PinchGestureEvent e) {

				LeadPointD point1 = e.getPosition1();
				LeadPointD point2 = e.getPosition2();

				if((point1 == null) || (point2 == null))
					return;

				// Synthetic down events at each finger position let canStartWork check whether
				// either finger lies on the image.
				MotionEvent downEvent1 = MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN, (float) point1.getX(), (float) point1.getY(), 0);
				MotionEvent downEvent2 = MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN, (float) point2.getX(), (float) point2.getY(), 0);
				
				if(canStartWork(downEvent1) || canStartWork(downEvent2))
					
				{
					if(enableZoom && enablePinchZoom)
					{
						ImageViewer viewer = getImageViewer();

						if(!viewer.hasImage())
							return;

						onWorkStarted(LeadEvent.getEmpty(ImageViewerPanZoomInteractiveMode.this));
						lastPinchDistance = e.getDistance();
						pinchCenter = midpoint(point1, point2);
						pinching = true;
					}
				}

			}
		};
		

		simpleGestureListener = new InteractiveSimpleOnGestureListener()
		{
			@Override
			public void onDoubleTap(Object sender, MotionEvent e) {
				if(enableZoom){
					ImageViewer viewer = getImageViewer();

					// The flag alternates on each double tap: the first zooms to actual size, the
					// next back to fit width, both around the last touch point.
					if(actualSizeToggled)
					{
						viewer.zoom(ImageViewerSizeMode.FIT_WIDTH, 1, lastTouchPoint);
						actualSizeToggled = !actualSizeToggled;
					}
					else
					{
						viewer.zoom(ImageViewerSizeMode.ACTUAL_SIZE, 1, lastTouchPoint);
						actualSizeToggled = !actualSizeToggled;
					}		
				}
			}

			@Override
			public void onUp(Object sender, MotionEvent e) {
				if(isWorking() && !pinching)
				{
					zoomOnDrag = false;
					onWorkCompleted(LeadEvent.getEmpty(ImageViewerPanZoomInteractiveMode.this));
				}
			}

			@Override
			public void onDown(Object sender, MotionEvent e) {
				if(!canStartWork(e) || pinching)
					return;

				zoomOnDrag = false;

				if(enableZoom)
				{
					// Drag-to-zoom applies only when zoom is on and both pan and pinch zoom are
					// off.
					zoomOnDrag = !(enablePan || enablePinchZoom);
				}

				if(zoomOnDrag || enablePan)
					onWorkStarted(LeadEvent.getEmpty(ImageViewerPanZoomInteractiveMode.this));

				lastTouchPoint.setX(e.getX());
				lastTouchPoint.setY(e.getY());
			}

			@Override
			public void onMove(Object sender, MotionEvent e) {
				if(pinching)
					return ;

				// A move with no active work, such as after a refused down, tries to start work at
				// the current point.
				if(!isWorking())
					onDown(sender, e);

				if(isWorking())
				{
					double factor = 0;
					ImageViewer viewer = getImageViewer();

					if(!zoomOnDrag)
					{
						if(enablePan)
							viewer.scrollBy(new LeadPoint((int)(lastTouchPoint.getX() - e.getX()), (int)(lastTouchPoint.getY() - e.getY())));
					}
					else //zoom
					{
						double difference = lastTouchPoint.getY() - e.getY();
						double viewerHeight = viewer.getHeight();

						if((Math.abs(difference) > 0) && (viewerHeight > 0))
						{
							// E.g. at scale 1 on a 1000 px tall view, an upward drag of 100 px
							// gives factor 0.1 and a target of 1 + 0.2 = 1.2; a downward drag
							// shrinks instead.
							factor = difference / viewerHeight * viewer.getCurrentScaleFactor();

							double targetScaleFactor = viewer.getCurrentScaleFactor() + (factor * 2);
							if (targetScaleFactor > minimumScaleFactor)  {				
								viewer.zoom(ImageViewerSizeMode.NONE, targetScaleFactor, zoomAtCenter ? viewer.getImageControlCenter() : lastTouchPoint);
							}
						}
					}
					// The int cast truncates the stored point to whole pixels before the next move
					// compares against it.
					lastTouchPoint.setX((int) e.getX());
					lastTouchPoint.setY((int) e.getY());
				}
			}
		};
	}

	@Override
	public String toString() {

		return this.getName();
	}

	@Override
	public void stop(ImageViewer imageViewer) {

		if(isStarted())
		{
			InteractiveService service = super.getInteractiveService();
			service.removePinchGuestureListener(pinchListener);
			service.removeSimpleGuestureListener(simpleGestureListener);

			super.stop(imageViewer);
		}

	}

	@Override
	public void start(ImageViewer imageViewer) {
		super.start(imageViewer);
		InteractiveService interactiveService = super.getInteractiveService();
		
		
		interactiveService.addPinchGuestureListener(pinchListener);
		interactiveService.addSimpleGuestureListener(simpleGestureListener);
		
	}

	public boolean getZoomAtImageControlCenter() {

		return zoomAtCenter;
	}
	public boolean getEnablePinchZoom()
	{
		return enablePinchZoom;
	}

	public double getMinimumScaleFactor()
	{
		return minimumScaleFactor;
	}

	public void setMinimumScaleFactor(double minimumScaleFactor){
		if (minimumScaleFactor < ImageViewer.MINIMUM_SCALE_FACTOR)
			throw new IllegalArgumentException("Value cannot be set to less than 'ImageViewer.MinimumScaleFactor'");

		this.minimumScaleFactor = minimumScaleFactor;
	}


	public boolean getEnablePan()
	{
		return enablePan;
	}

	public void setEnablePan(boolean value)
	{
		// The pan, pinch and zoom switches can only change while stopped; zoom-at-center and the
		// minimum factor can change at any time.
		if(isStarted())
			throw new RuntimeException("Cannot change the property of this value while the interactive mode is started");

		enablePan = value;
	}

	public void setEnablePinchZoom(boolean value)
	{
		if(isStarted())
			throw new RuntimeException("Cannot change the property of this value while the interactive mode is started");

		enablePinchZoom = value;
	}

	public void setEnableZoom(boolean value)
	{
		if(isStarted())
			throw new RuntimeException("Cannot change the property of this value while the interactive mode is started");

		this.enableZoom = value;
	}

	public void setZoomAtImageControlCenter(boolean value)
	{

		this.zoomAtCenter = value;
	}
	private LeadPointD midpoint(LeadPointD point1, LeadPointD point2) {

		// Halfway point between the two touches; e.g. (100, 200) and (300, 400) give (200, 300).
		return new LeadPointD(point1.getX() + (point2.getX() - point1.getX()) / 2, point1.getY() + (point2.getY() - point1.getY()) / 2);

	}

	@Override
	public String getName() {
		
		return "PanZoom";
	}
}
