/*
 * Sizing runs in two steps. onMeasure and onLayout each measure the children exactly at their
 * minimum size, and onLayout then places them by gravity and clamps the scroll. onSizeChanged asks
 * the ImageBox to update, which can change its minimum size; that is why onLayout measures again.
 * Every move, including scrollBy, goes through scrollTo, so all of them are clamped while
 * restriction is on.
 */
package belvira.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the viewer's ImageBox at the box's minimum size and pans it with View scrolling. A child
 * smaller than the layout is placed by the gravity; a larger one starts at 0 on that axis.
 */
class PanLayout extends ViewGroup {
	/**
	 * The default of 0 matches neither the centre nor the far edges, so a smaller child sits at
	 * the top left.
	 */
	private int gravity;
	/**
	 * Off by default, so offsets are not limited until this is set.
	 */
	private boolean restrictScroll;

	public PanLayout(Context context) {
		super(context);
	}

	public void setGravity(int value) {
		if (gravity != value) {
			gravity = value;
			requestLayout();
		}
	}

	/**
	 * With restriction, scrolling stays within 0 .. (child size - layout size), 0 where the child
	 * is smaller.
	 */
	public void setRestrictScroll(boolean value) {
		// Changing this leaves the current offset where it is; correctScroll or the next layout
		// applies the limits.
		restrictScroll = value;
	}

	/** Brings the current offset back into the allowed range. */
	public void correctScroll() {
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public void scrollTo(int x, int y) {
		// View.scrollBy comes here too.
		if (restrictScroll) {
			// Only the first child bounds the range, and it does so by its minimum size. Example:
			// a minimum width of 300 in a 100-wide layout gives a range of 0 .. 200, so 250
			// becomes 200 and -5 becomes 0. Without a child, both axes stay at 0.
			View child = getChildAt(0);
			int rangeX = child == null ? 0 : Math.max(0, child.getMinimumWidth() - getWidth());
			int rangeY = child == null ? 0 : Math.max(0, child.getMinimumHeight() - getHeight());
			x = Math.max(0, Math.min(x, rangeX));
			y = Math.max(0, Math.min(y, rangeY));
		}

		super.scrollTo(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++)
			measureAtMinimumSize(getChildAt(i));

		// resolveSize(0, spec) gives the full size only for an EXACTLY spec; AT_MOST and
		// UNSPECIFIED give 0, so the parent must set this layout's size.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	private static void measureAtMinimumSize(View child) {
		// The child is measured EXACTLY at its minimum size, whatever its layout params say.
		child.measure(MeasureSpec.makeMeasureSpec(child.getMinimumWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(child.getMinimumHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Measured again: the ImageBox's minimum size changes when this layout's size does,
			// after the measure pass.
			measureAtMinimumSize(child);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int left = 0;
			int top = 0;

			// Integer division, as in ImageViewer.computeImageOrigin.
			if (childWidth < width) {
				// The masked values are compared whole. Gravity.CENTER sets both axes, END masks
				// to RIGHT whatever the layout direction, and LEFT or FILL leave the offset at 0.
				// Example: a width of 100 and a child of 51, centred, give (100 - 51) / 2 = 24.
				int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL)
					left = (width - childWidth) / 2;
				else if (horizontal == Gravity.RIGHT)
					left = width - childWidth;
			}

			if (childHeight < height) {
				int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				if (vertical == Gravity.CENTER_VERTICAL)
					top = (height - childHeight) / 2;
				else if (vertical == Gravity.BOTTOM)
					top = height - childHeight;
			}

			// A child larger than the layout keeps its full size; the part beyond the layout is
			// reached by scrolling.
			child.layout(left, top, left + childWidth, top + childHeight);
		}

		// The child's or this layout's size may have changed the range.
		correctScroll();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The ImageBox takes its view size from this layout, so the fit modes follow it.
		View child = getChildAt(0);
		// Only a first child that is an ImageBox is told of the size change.
		if (child instanceof ImageBox)
			((ImageBox) child).update();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Each hook gets its own save and restore. Any clip, transform or unbalanced save a hook
		// leaves therefore does not reach the child or the next hook.
		int saveCount = canvas.save();
		onPreDrawChild(canvas);
		canvas.restoreToCount(saveCount);

		super.dispatchDraw(canvas);

		saveCount = canvas.save();
		onPostDrawChild(canvas);
		canvas.restoreToCount(saveCount);
	}

	/** Called before the child is drawn. */
	protected void onPreDrawChild(Canvas canvas) { }

	/** Called after the child is drawn. */
	protected void onPostDrawChild(Canvas canvas) { }
}
