/*
 * One callback receiving an ImageViewerSpyGlassDrawImageEvent.
 */
package belvira.controls;

public interface SpyGlassDrawImageListener {
	public void drawImage(ImageViewerSpyGlassDrawImageEvent event);
}
