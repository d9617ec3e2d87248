/*
 * Base class for viewer touch modes. start binds the mode to a viewer's interactive service and
 * marks it started, stop clears both, and subclasses register gesture listeners around those
 * calls. Subclasses wrap each gesture in onWorkStarted and onWorkCompleted, which set the working
 * flag and pass the event to every registered listener. canStartWork accepts a touch only if the
 * viewer has an image and a touch interactive mode. When workOnImageRectangle is set, the touch
 * must also lie inside the image control rectangle.
 */
package belvira.controls;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import belvira.LeadEvent;
import belvira.RasterException;
import belvira.RasterExceptionCode;
import belvira.RasterSupport;
import belvira.RasterSupportType;

public abstract class ImageViewerInteractiveMode{

	abstract public String getName();
	private boolean started;
	private boolean working;
	/**
	 * Defaults to true, so canStartWork refuses touches outside the image control rectangle unless
	 * this is cleared.
	 */
	private boolean workOnImageRectangle = true;

	private ArrayList<ImageViewerInteractiveModeListener> listeners;
	
	private InteractiveService interactiveService;

	protected void onWorkCompleted(LeadEvent event){
		this.working = false;
		notifyWorkCompleted(event);
	}

	public void setWorkOnImageRectangle(boolean value) {
		this.workOnImageRectangle = value;
	}

	protected boolean getRestartOnImageChange(){
		return true;
	}

	public void stop(ImageViewer imageViewer){
		this.interactiveService = null;
		this.started = false;
	}

	public void start(ImageViewer imageViewer){
		// The license check comes before the argument check, so a locked BASIC feature throws even
		// for a null viewer.
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		if(imageViewer == null)
			throw new IllegalArgumentException("'viewer' cannot be null");

		// Calling start twice without stop in between throws; stop resets the flag so the mode can
		// be started again.
		if(started)
			throw new RuntimeException("Interactive mode already started");

		if(listeners == null)
			listeners = new ArrayList<ImageViewerInteractiveModeListener>();

		started = true;

		// Kept until stop sets it to null; getImageViewer and getInteractiveService depend on it.
		interactiveService= imageViewer.getInteractiveService();
	}


	protected ImageViewerInteractiveMode(){
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		listeners = new ArrayList<ImageViewerInteractiveModeListener>();
	}

	protected void onWorkStarted(LeadEvent event){
		this.working = true;
		notifyWorkStarted(event);
	}

	private void notifyWorkStarted(LeadEvent event){

		if(listeners == null)
			return;

		for(ImageViewerInteractiveModeListener listener : listeners){
			listener.workStarted(event);
		}
	} 

	/**
	 * Returns the service's user views that are VISIBLE and whose String tag matches none of the
	 * given names. A null exclusion array filters by visibility only. The mode must be started,
	 * because the interactive service is null otherwise.
	 */
	List<View> getVisibleUserViewes(String[] userViewsToExclude) {

		List<View> result = new ArrayList<View>();

		List<View> views= getInteractiveService().getUserViews();

		for(int i = 0 ; i < views.size(); i++){
			View v = views.get(i);
			boolean exclude = false;

			for (int j = 0; !exclude && (userViewsToExclude != null) && (j < userViewsToExclude.length); j++) {
				if((v.getTag() != null) && (v.getTag() instanceof String))
					exclude = userViewsToExclude[j].compareTo((String) v.getTag()) == 0;
			}

			if (!exclude) {
				exclude = v.getVisibility() != View.VISIBLE;
			}
			if (!exclude) {
				result.add(v);
			}
		}
		return result;

	}


	public void addImageViewerInteractiveModeListener(ImageViewerInteractiveModeListener listener)
	{
		listeners.add(listener);
	}


	public boolean getWorkOnImageRectangle() {
		return workOnImageRectangle;
	}
	
	
	public void removeImageViewerInteractiveModeListener(ImageViewerInteractiveModeListener listener)
	{
		listeners.remove(listener);
	}

	private void notifyWorkCompleted(LeadEvent event){

		if(listeners == null)
			return;

		for(ImageViewerInteractiveModeListener listener : listeners){
			listener.workCompleted(event);
		}
	}




	public ImageViewer getImageViewer()
	{
		View target = null;

		if (this.interactiveService != null)			
			target = this.interactiveService.getTargetView();

		// Returns null when the mode is not started or the target view is not an ImageViewer.
		return target instanceof ImageViewer ? (ImageViewer) target : null;
	}

	boolean getInternalRestartOnImageChange()
	{
		return getRestartOnImageChange();
	}

	public InteractiveService getInteractiveService()
	{
		return this.interactiveService;
	}


	public boolean isStarted()
	{
		return this.started;
	}

	protected boolean canStartWork(MotionEvent event){
		ImageViewer viewer = getImageViewer();

		// Both conditions are evaluated only when the viewer already has an image.
		if(viewer.hasImage() && (!workOnImageRectangle || viewer.imageControlRectangle(true).contains(event.getX(), event.getY())))
		{
			if (viewer.getTouchInteractiveMode() == null)
				return false;
			else
				return true;
		}
		else
			return false;

	}

	public boolean isWorking()
	{

		return working;
	}
}
