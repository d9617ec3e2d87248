/*
 * Stand-in for the maker's core library (belvira.converters), which cannot be had here: only the
 * members that belvira.controls calls, written from those callers.
 */
package belvira.converters;

public class ConvertFromImageData {
	private int options;

	/** ConvertFromImageOptions bits. */
	public int getOptions() {
		return options;
	}

	public void setOptions(int value) {
		options = value;
	}
}
