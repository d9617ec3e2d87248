/*
 * Paired callbacks around the image's drawing; ImageViewerTest paints over the image in postDraw.
 */
package belvira.controls;

public interface ImageDrawListener {
	public void preDraw(ImageViewerDrawEvent event);
	public void postDraw(ImageViewerDrawEvent event);
}
