/*
 * Centers the image viewer on a tapped point. Starting the mode registers a single-tap listener
 * with the viewer's interactive service, and stopping removes it. A tap that is an ACTION_DOWN and
 * passes canStartWork is shifted by the scroll offset into content coordinates and passed to
 * centerAtPoint. That call is wrapped in work-started and work-completed notifications.
 */
package belvira.controls;

import android.view.MotionEvent;

import belvira.LeadEvent;
import belvira.LeadPoint;
import belvira.LeadPointD;

public class ImageViewerCenterAtInteractiveMode extends 	ImageViewerInteractiveMode{
	
	private InteractiveSimpleOnGestureListener tapGestureListener = new InteractiveSimpleOnGestureListener(){

		@Override
		public void onSingleTapUp(Object sender, MotionEvent e) {

		}

		@Override
		public void onSingleTap(Object sender, MotionEvent e) {
			if(!canStartWork(e))
				return;

			if(e.getAction() == MotionEvent.ACTION_DOWN)
			{
				ImageViewer viewer = getImageViewer();

				if(!viewer.hasImage())
					return;

				onWorkStarted(LeadEvent.getEmpty(ImageViewerCenterAtInteractiveMode.this));	

				LeadPoint scroll = viewer.getScrollOffset();
				int x = scroll.getX();
				int y = scroll.getY();
				
				// Adding the scroll offset turns view coordinates into scrolled-content
				// coordinates; e.g. a tap at (100, 50) with offset (300, 200) centers at (400,
				// 250).
				viewer.centerAtPoint(new LeadPointD(e.getX() + x,e.getY() + y));

				onWorkCompleted(LeadEvent.getEmpty(ImageViewerCenterAtInteractiveMode.this));
			}
		}
	};


	@Override
	public void stop(ImageViewer imageViewer) {

		if(isStarted()){
			// The listener must be removed before super.stop, which sets the interactive service
			// to null.
			super.getInteractiveService().removeSimpleGuestureListener(tapGestureListener);
			super.stop(imageViewer);
		}
	}

	@Override
	public void start(ImageViewer imageViewer) {
		super.start(imageViewer);
		// super.start must run first because it is what stores the interactive service used here.
		super.getInteractiveService().addSimpleGuestureListener(tapGestureListener);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return "CenterAt";
	}
}
