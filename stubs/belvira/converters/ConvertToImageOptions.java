/*
 * Stand-in for the maker's core library (belvira.converters), which cannot be had here: only the
 * members that belvira.controls calls, written from those callers.
 */
package belvira.converters;

/** Bit flags. */
public enum ConvertToImageOptions {
	NONE(0x00),
	LINK_IMAGE(0x01);

	private final int value;

	ConvertToImageOptions(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
