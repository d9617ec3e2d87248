/*
 * Paired draw callbacks; ImageViewerTest sees them wrap the image's draw callbacks.
 */
package belvira.controls;

public interface ImageViewerDrawListener {
	public void preDraw(ImageViewerDrawEvent event);
	public void postDraw(ImageViewerDrawEvent event);
}
