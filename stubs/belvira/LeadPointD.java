/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class LeadPointD {
	private double x;
	private double y;

	public LeadPointD() {
		this(0, 0);
	}

	public LeadPointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double value) {
		x = value;
	}

	public double getY() {
		return y;
	}

	public void setY(double value) {
		y = value;
	}

	@Override
	public LeadPointD clone() {
		return new LeadPointD(x, y);
	}
}
