/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

/** Bit flags of a RasterImage change. */
public final class RasterImageChangedFlags {
	public static final int NONE = 0x00;
	public static final int DATA = 0x01;
	public static final int PAGE = 0x02;

	private RasterImageChangedFlags() {
	}
}
