/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class LeadSize {
	private final int width;
	private final int height;

	public LeadSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public static LeadSize getEmpty() {
		return new LeadSize(0, 0);
	}
}
