/*
 * Stand-in for the maker's core library (belvira.converters), which cannot be had here: only the
 * members that belvira.controls calls, written from those callers.
 */
package belvira.converters;

import belvira.RasterPaintSizeMode;

public class ConvertToImageData {
	private int maximumWidth;
	private int maximumHeight;
	private boolean resample;
	private RasterPaintSizeMode sizeMode;
	private int options;

	public int getMaximumWidth() {
		return maximumWidth;
	}

	public void setMaximumWidth(int value) {
		maximumWidth = value;
	}

	public int getMaximumHeight() {
		return maximumHeight;
	}

	public void setMaximumHeight(int value) {
		maximumHeight = value;
	}

	public boolean getResample() {
		return resample;
	}

	public void setResample(boolean value) {
		resample = value;
	}

	public RasterPaintSizeMode getSizeMode() {
		return sizeMode;
	}

	public void setSizeMode(RasterPaintSizeMode value) {
		sizeMode = value;
	}

	/** ConvertToImageOptions bits. */
	public void setOptions(int value) {
		options = value;
	}
}
