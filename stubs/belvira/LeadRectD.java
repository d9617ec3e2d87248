/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class LeadRectD {
	private double x;
	private double y;
	private double width;
	private double height;

	public LeadRectD() {
		this(0, 0, 0, 0);
	}

	public LeadRectD(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** The corners may come in any order, as from a drag. */
	public static LeadRectD fromLTRB(double left, double top, double right, double bottom) {
		return new LeadRectD(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
	}

	public double getLeft() {
		return x;
	}

	public double getTop() {
		return y;
	}

	public double getRight() {
		return x + width;
	}

	public double getBottom() {
		return y + height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public LeadPointD getTopLeft() {
		return new LeadPointD(getLeft(), getTop());
	}

	public LeadPointD getBottomRight() {
		return new LeadPointD(getRight(), getBottom());
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/** Changes this rectangle into its overlap with rect, empty when there is none. */
	public void intersect(LeadRectD rect) {
		double left = Math.max(getLeft(), rect.getLeft());
		double top = Math.max(getTop(), rect.getTop());
		double right = Math.min(getRight(), rect.getRight());
		double bottom = Math.min(getBottom(), rect.getBottom());

		if (right < left || bottom < top) {
			x = y = width = height = 0;
		} else {
			x = left;
			y = top;
			width = right - left;
			height = bottom - top;
		}
	}

	public boolean contains(double x, double y) {
		return !isEmpty() && x >= getLeft() && x <= getRight() && y >= getTop() && y <= getBottom();
	}

	@Override
	public LeadRectD clone() {
		return new LeadRectD(x, y, width, height);
	}
}
