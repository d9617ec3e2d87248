/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public enum RasterPaintSizeMode {
	/** Fits the image into the size given, keeping its aspect ratio. */
	FIT
}
