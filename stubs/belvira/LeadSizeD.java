/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class LeadSizeD {
	private double width;
	private double height;

	public LeadSizeD(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double value) {
		width = value;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double value) {
		height = value;
	}

	/** A size with no area is empty. */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	@Override
	public LeadSizeD clone() {
		return new LeadSizeD(width, height);
	}

	/** A new empty size each call, as callers change what they get. */
	public static LeadSizeD getEmpty() {
		return new LeadSizeD(0, 0);
	}
}
