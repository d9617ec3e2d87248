/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * An image's pixels, held in an ARGB bitmap, with its resolution. When the image is linked to a
 * bitmap, that one bitmap holds the pixels of both.
 */
public class RasterImage {
	private Bitmap pixels;
	private boolean linked;
	private final int xResolution;
	private final int yResolution;
	private boolean disposed;
	private boolean loading;
	private final ArrayList<RasterImageChangedListener> changedListeners = new ArrayList<>();
	private final ArrayList<AsyncLoadCompletedListener> loadCompletedListeners = new ArrayList<>();

	public RasterImage(Bitmap pixels, boolean linked, int xResolution, int yResolution) {
		this.pixels = pixels;
		this.linked = linked;
		this.xResolution = xResolution;
		this.yResolution = yResolution;
	}

	/** The bitmap that holds the pixels. */
	public Bitmap getPixels() {
		return pixels;
	}

	/** The bitmap linked to this image, or null. */
	public Bitmap getLinkedBitmap() {
		return linked ? pixels : null;
	}

	/** Links this image to a bitmap that holds its pixels from now on. */
	public void link(Bitmap bitmap) {
		pixels = bitmap;
		linked = true;
	}

	public int getImageWidth() {
		return pixels.getWidth();
	}

	public int getImageHeight() {
		return pixels.getHeight();
	}

	public int getXResolution() {
		return xResolution;
	}

	public int getYResolution() {
		return yResolution;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Releases the pixels; a linked bitmap stays with whoever holds it. */
	public void dispose() {
		disposed = true;
		pixels = null;
		linked = false;
		changedListeners.clear();
		loadCompletedListeners.clear();
	}

	public boolean isLoading() {
		return loading;
	}

	/** Marks the image as loading; setting false ends the load and raises the load-completed event. */
	public void setLoading(boolean value) {
		boolean completed = loading && !value;
		loading = value;
		if (completed) {
			AsyncCompletedEvent event = new AsyncCompletedEvent(this);
			for (AsyncLoadCompletedListener listener : new ArrayList<>(loadCompletedListeners))
				listener.onAsyncLoadCompleted(event);
		}
	}

	/** Tells the changed listeners of a change with the RasterImageChangedFlags given. */
	public void notifyChanged(int flags) {
		RasterImageChangedEvent event = new RasterImageChangedEvent(this, flags);
		for (RasterImageChangedListener listener : new ArrayList<>(changedListeners))
			listener.onImageChangedAlert(event);
	}

	public void addChangedListener(RasterImageChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeChangedListener(RasterImageChangedListener listener) {
		changedListeners.remove(listener);
	}

	public void addLoadCompletedListener(AsyncLoadCompletedListener listener) {
		loadCompletedListeners.add(listener);
	}

	public void removeLoadCompletedListener(AsyncLoadCompletedListener listener) {
		loadCompletedListeners.remove(listener);
	}
}
