/*
 * Three callbacks for a rubber band: its start, each working step and its completion.
 */
package belvira.controls;

public interface ImageViewerRubberBandListener {
	public void onRubberBandStarted(ImageViewerRubberBandEvent event);
	public void onRubberBandWorking(ImageViewerRubberBandEvent event);
	public void onRubberBandCompleted(ImageViewerRubberBandEvent event);
}
