/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class LeadPoint {
	private final int x;
	private final int y;

	public LeadPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
