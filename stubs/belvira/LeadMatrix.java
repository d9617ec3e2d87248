/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

/**
 * Affine matrix: x' = x * m11 + y * m21 + offsetX, y' = x * m12 + y * m22 + offsetY. translate and
 * scale apply after what the matrix already does.
 */
public class LeadMatrix {
	private double m11;
	private double m12;
	private double m21;
	private double m22;
	private double offsetX;
	private double offsetY;

	public LeadMatrix(double m11, double m12, double m21, double m22, double offsetX, double offsetY) {
		this.m11 = m11;
		this.m12 = m12;
		this.m21 = m21;
		this.m22 = m22;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void translate(double offsetX, double offsetY) {
		this.offsetX += offsetX;
		this.offsetY += offsetY;
	}

	public void scale(double scaleX, double scaleY) {
		m11 *= scaleX;
		m21 *= scaleX;
		offsetX *= scaleX;
		m12 *= scaleY;
		m22 *= scaleY;
		offsetY *= scaleY;
	}

	/** Inverts the matrix in place. */
	public void invert() {
		double determinant = m11 * m22 - m12 * m21;
		if (determinant == 0)
			throw new IllegalStateException("The matrix is not invertible");

		double n11 = m22 / determinant;
		double n12 = -m12 / determinant;
		double n21 = -m21 / determinant;
		double n22 = m11 / determinant;
		double nOffsetX = (m21 * offsetY - m22 * offsetX) / determinant;
		double nOffsetY = (m12 * offsetX - m11 * offsetY) / determinant;

		m11 = n11;
		m12 = n12;
		m21 = n21;
		m22 = n22;
		offsetX = nOffsetX;
		offsetY = nOffsetY;
	}

	public LeadPointD transformPoint(LeadPointD point) {
		return new LeadPointD(point.getX() * m11 + point.getY() * m21 + offsetX, point.getX() * m12 + point.getY() * m22 + offsetY);
	}
}
