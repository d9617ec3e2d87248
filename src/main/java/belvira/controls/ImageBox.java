/*
 * Displays a bitmap through an Android Matrix built from a size mode, a user scale factor,
 * optional DPI scaling, aspect ratio correction, rotation and mirroring. Most setters store the
 * new value, report old and new values through the empty onPropertyChanged hook, then call
 * updateTransform. updateTransform recomputes the effective X and Y scale, sets this view's
 * minimum size from the scaled image, rebuilds the matrix and invalidates the parent, so it
 * expects a View parent whenever it runs. beginUpdate and endUpdate nest a counter that holds back
 * invalidation and the transform hook until the outermost endUpdate. onDraw draws the bitmap into
 * imageBounds through the stored matrix unless owner draw is on.
 */
package belvira.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import belvira.LeadMatrix;
import belvira.LeadSize;
import belvira.LeadSizeD;
import belvira.RasterException;
import belvira.RasterExceptionCode;
import belvira.RasterSupport;
import belvira.RasterSupportType;

class ImageBox extends View {
	
	/**
	 * Property names with the same text as the literals passed to onPropertyChanged by the setters
	 * below.
	 */
	private final String reverseKey = "Reverse";
	private final String rotateAngleKey = "RotateAngle";
    private final String aspectRatioCorrectionKey = "AspectRatioCorrection";
    private final String scaleFactorKey = "ScaleFactor";
	private final String useDpiKey = "UseDpi";
    private final String enableDpiCorrectionKey = "EnableDpiCorrection";
    private final String screenDpiXKey = "ScreenDpiX";
    private final String screenDpiYKey = "ScreenDpiY";
    private final String imageDpiXKey = "ImageDpiX";
    private final String imageDpiYKey = "ImageDpiY";
    private final String sizeModeKey = "SizeMode";
    private final String flipKey = "Flip";
    private final String newImageResetOptionsKey = "NewImageResetOptions";
    private final String resizeOnRotateKey = "ResizeOnRotate";
    private final String imageSizeKey = "ImageSize";
    private final String colorFilterKey = "ColorFilter";
    private final String ownerDrawKey = "OwnerDraw";
    private final String paintFlagsKey = "PaintFlags";

	/**
	 * Becomes true after the first RasterSupport check in updateTransform passes, so the check
	 * runs only until it succeeds once.
	 */
	private boolean basicLockChecked;

	/**
	 * Set as this view's tag by initDefaults.
	 */
	public static final String IMAGE_BOX_TAG = "Belvira.Controls.ImageBoxView";

	/**
	 * Empty hook for subclasses. It runs before the old bitmap is replaced in setImageBitmap, and
	 * in setImageSize only when a usable bitmap is about to be dropped.
	 */
	protected void onImageBitmapChanged() { }

	/**
	 * Empty hook. It runs when updateTransform installs a different matrix outside a begin/end
	 * block, and at the outermost endUpdate.
	 */
	protected void onTransformChanged() { }

	/**
	 * Empty hook, run from onSizeChanged only when the width or height actually changed.
	 */
	protected void onViewSizeChanged() { }

	public void setResizeOnRotate(boolean value) {
		if (resizeOnRotate != value) {
			// Java evaluates arguments left to right, so the old field value is read before the
			// assignment in the third argument stores the new one; every setter below uses this
			// pattern. updateTransform passes this flag as return_logical to getRotatedSize and
			// getInternalImageSize, choosing the rotated bounding box or the plain image size.
			onPropertyChanged("ResizeOnRotate", resizeOnRotate, resizeOnRotate = value);
			updateTransform(true);
		}
	}

	public boolean getResizeOnRotate() {
		return resizeOnRotate;
	}

	public void setScreenDpiY(int value) {
		if (screenDpiY != value) {
			onPropertyChanged("ScreenDpiY", screenDpiY, screenDpiY = value);
			updateTransform(true);
		}
	}

	/**
	 * Effective scale after the size mode and scaleFactor. The Y value also includes
	 * aspectRatioCorrection, which updateTransform multiplies in after sizing the view.
	 */
	public double getCurrentXScaleFactor() {
		return currentXScaleFactor;
	}

	public double getCurrentYScaleFactor() {
		return currentYScaleFactor;
	}

	/**
	 * While updateDepth is above zero, invalidation is dropped; endUpdate invalidates once when
	 * the count returns to zero.
	 */
	public void invalidate() {
		if (canUpdate()) {
			super.invalidate();
		}
	}

	/**
	 * The given size, not the bitmap's pixel size, becomes imageBounds, so drawBitmap scales the
	 * bitmap to fill it. imageSize must be non-null whenever the bitmap is usable, because its
	 * width and height are read.
	 */
	void setImageBitmap(Bitmap value, LeadSizeD imageSize) {
		LeadSizeD oldImageSize = null;
		onImageBitmapChanged();

		// A null or recycled bitmap counts as no image, and the size is reset to empty, which
		// applies the reset options itself.
		if (value != null && !value.isRecycled()) {
			// Reset options apply before the new bitmap and size are stored, so properties tied to
			// the old image do not carry over.
			applyNewImageResetOptions();
			clearImageBitmap();
			imageBitmap = value;
			oldImageSize = this.imageSize;
			this.imageSize = imageSize;
			onPropertyChanged("ImageSize", oldImageSize, imageSize);
			imageBounds.set(0, 0, (float)this.imageSize.getWidth(), (float)this.imageSize.getHeight());
		} else {
			setImageSize(LeadSize.getEmpty());
		}

		updateTransform(true);
	}

	/**
	 * The correction multiplies the height in getInternalImageSize and the Y factor of the matrix.
	 */
	public void setAspectRatioCorrection(double value) {
		if (aspectRatioCorrection != value) {
			onPropertyChanged(
				"AspectRatioCorrection",
				aspectRatioCorrection,
				aspectRatioCorrection = value);

			updateTransform(true);
		}
	}

	/**
	 * Keeps sizeMode consistent with the factor: setting 1 while NONE switches to ACTUAL_SIZE, and
	 * setting 2 while ACTUAL_SIZE switches to NONE. Every branch ends by rebuilding the transform.
	 */
	public void setScaleFactor(double value) {
		if (scaleFactor != value) {
			onPropertyChanged("ScaleFactor", scaleFactor, scaleFactor = value);

			if (scaleFactor == 1 && sizeMode == ImageViewerSizeMode.NONE) {
				onPropertyChanged("SizeMode", sizeMode, sizeMode = ImageViewerSizeMode.ACTUAL_SIZE);
				updateTransform(true);
			} else if (scaleFactor != 1 && sizeMode == ImageViewerSizeMode.ACTUAL_SIZE) {
				onPropertyChanged("SizeMode", sizeMode, sizeMode = ImageViewerSizeMode.NONE);
				updateTransform(true);
			} else {
				updateTransform(true);
			}
		}
	}

	/**
	 * The logical size comes from the bitmap's pixel dimensions; a null or recycled bitmap passes
	 * a null size, which the other overload never reads on that path.
	 */
	public void setImageBitmap(Bitmap value) {
		LeadSizeD imageSize = null;

		if (value != null && !value.isRecycled()) {
			imageSize = new LeadSizeD(value.getWidth(), value.getHeight());
		}

		setImageBitmap(value, imageSize);

	}

	/**
	 * newImageResetOptions is a bit mask; each set flag returns its property to its default.
	 * Except for rotation, fields are assigned directly without rebuilding the transform, so
	 * callers must call updateTransform afterwards, as both image setters do.
	 */
	private void applyNewImageResetOptions() {
		if (newImageResetOptions == ImageViewerNewImageResetOptions.NONE.getValue()) return;

		// A flag is set when masking leaves exactly that flag's bits.
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.SCALE_FACTOR.getValue()) == ImageViewerNewImageResetOptions.SCALE_FACTOR.getValue()) {
			if (scaleFactor != 1) {
				onPropertyChanged("ScaleFactor", scaleFactor, scaleFactor = 1.0);
			}
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.SIZE_MODE.getValue()) == ImageViewerNewImageResetOptions.SIZE_MODE.getValue()) {
			if (sizeMode != ImageViewerSizeMode.NONE) {
				onPropertyChanged("SizeMode", sizeMode, sizeMode = ImageViewerSizeMode.NONE);
			}
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.REVERSE.getValue()) == ImageViewerNewImageResetOptions.REVERSE.getValue()) {
			if (reverse) {
				onPropertyChanged("Reverse", reverse, reverse = false);
			}
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.FLIP.getValue()) == ImageViewerNewImageResetOptions.FLIP.getValue()) {
			if (flip) {
				onPropertyChanged("Flip", flip, flip = false);
			}
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.COLOR_FILTER.getValue()) == ImageViewerNewImageResetOptions.COLOR_FILTER.getValue()) {
			ColorFilter oldColorFilter = colorFilter;
			colorFilter = null;
			onPropertyChanged("ColorFilter", oldColorFilter, colorFilter);
			this.paint.setColorFilter(null);
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.ROTATE_ANGLE.getValue()) == ImageViewerNewImageResetOptions.ROTATE_ANGLE.getValue()) {
			if (rotateAngle!= 0) {
				// Going through setRotateAngle refreshes rotationSin and rotationCos; assigning
				// the field directly would leave the cached sine and cosine for the old angle.
				setRotateAngle(0);
			}
		}
		if ((newImageResetOptions & ImageViewerNewImageResetOptions.ASPECT_RATIO_CORRECTION.getValue()) == ImageViewerNewImageResetOptions.ASPECT_RATIO_CORRECTION.getValue()) {
			if (aspectRatioCorrection != 1.0)  {
				onPropertyChanged("AspectRatioCorrection", aspectRatioCorrection, aspectRatioCorrection = 1.0);
			}
		}
	}

	/**
	 * Every beginUpdate needs one matching call. The last one fires the transform hook and
	 * invalidates this view even if nothing changed during the block.
	 */
	public void endUpdate() {
		if (updateDepth == 0) throw new UnsupportedOperationException("EndUpdate called without a matching BeginUpdate");

		updateDepth -= 1;

		if (updateDepth == 0) {
			onTransformChanged();
			invalidate();
		}
	}

	public int getNewImageResetOptions() {
		return newImageResetOptions;
	}

	public double getRotateAngle() {
		return rotateAngle;
	}

	/**
	 * The scale applied to image pixels in the matrix. With DPI on, the factor is multiplied by
	 * screen DPI over image DPI; for example a factor of 1 at 96 screen DPI and 300 image DPI
	 * gives 0.32.
	 */
	private LeadSizeD getDisplaySize() {
		if(useDpi) {
			LeadSizeD	imageDpi = getImageDpiSize();
			LeadSizeD	screenDpi = getDpiSize(screenDpiX, screenDpiY, defaultDpiX, defaultDpiY);
			return new LeadSizeD(
					currentXScaleFactor * screenDpi.getWidth() / imageDpi.getWidth(), 
					currentYScaleFactor * screenDpi.getHeight() / imageDpi.getHeight());
		} else {
			return new LeadSizeD(currentXScaleFactor, currentYScaleFactor);
		}
	}

	public boolean getReverse() {
		return reverse;
	}

	public int getImageDpiX() {
		return imageDpiX;
	}

	/**
	 * Only onDraw reads this flag, so no transform update is needed.
	 */
	public void setEnableOwnerDraw(boolean value) {
		if (enableOwnerDraw != value) {
			onPropertyChanged("OwnerDraw", enableOwnerDraw, enableOwnerDraw = value);
		}
	}

	/**
	 * Sets a logical size without a bitmap; a null argument gives an empty size. Any usable bitmap
	 * is dropped after the reset options run, and the view still counts as having an image when
	 * the size is not empty.
	 */
	public void setImageSize(LeadSize value) {
		LeadSizeD imageSize = (value == null) ? LeadSizeD.getEmpty() : new LeadSizeD(value.getWidth(), value.getHeight());
		imageBounds.set(0, 0, (float)imageSize.getWidth(), (float)imageSize.getHeight());

		onPropertyChanged("ImageSize", this.imageSize, this.imageSize = imageSize.clone());

		applyNewImageResetOptions();

		if (this.imageBitmap != null && !this.imageBitmap.isRecycled()) {
			onImageBitmapChanged();

			clearImageBitmap();
		}

		updateTransform(true);
	}

	/**
	 * Depends on the size alone, not on whether a bitmap is held.
	 */
	public boolean hasImage() {
		if (imageSize == null) return false;
		else if (imageSize.isEmpty()) return false;
		else return true;
	}

	public int getScreenDpiX() {
		return screenDpiX;
	}

	/**
	 * The stored matrix includes DPI scaling exactly when useDpi is true; return_logical asks for
	 * the matrix with DPI scaling present. When the two differ, the matrix is rescaled by the DPI
	 * ratio: with useDpi on, image DPI 300, screen DPI 96 and return_logical false, scaling by
	 * 300/96 cancels the 96/300 inside it.
	 */
	public LeadMatrix getTransform(boolean return_logical) {
		LeadSizeD imageDpi = null;
		LeadSizeD screenDpi = null;
		double 
		offsetX = 0,
		offsetY = 0,
		scaleX = 0, 
		scaleY = 0;

		LeadMatrix result = getTransform();

		if (return_logical != this.useDpi) {
			imageDpi = getImageDpiSize();
			screenDpi = getDpiSize(this.screenDpiX, this.screenDpiY, this.defaultDpiX, this.defaultDpiY);

			if (!return_logical) {
				scaleX = imageDpi.getWidth() / screenDpi.getWidth();
				scaleY = imageDpi.getHeight() / screenDpi.getHeight();
			}
			else {
				scaleX = screenDpi.getWidth() / imageDpi.getWidth();
				scaleY = screenDpi.getHeight() / imageDpi.getHeight();
			}

			// The translation offset is removed before the scale and restored after it.
			offsetX = result.getOffsetX();
			offsetY = result.getOffsetY();
			result.translate(-offsetX, -offsetY);
			result.scale((float)scaleX, (float)scaleY);
			result.translate(offsetX, offsetY);
		}

		return result;
	}

	private Bitmap imageBitmap;
	private LeadSizeD imageSize;
	/**
	 * Rectangle in image units that the bitmap is drawn into; it is the destination before the
	 * matrix applies.
	 */
	private RectF imageBounds;
	private ImageViewerSizeMode sizeMode;
	private double currentXScaleFactor;
	private double currentYScaleFactor;
	private double scaleFactor;
	private double aspectRatioCorrection;
	private boolean flip;
	private boolean reverse;
	private double rotateAngle;
	/**
	 * Absolute cosine and sine of the rotation angle, used only for the bounding-box size.
	 */
	private double rotationCos;
	private double rotationSin;
	/**
	 * Nesting depth of beginUpdate calls; zero means updates are live.
	 */
	private int updateDepth;
	private int imageDpiX;
	private int imageDpiY;
	private boolean useDpi;
	private boolean enableDpiCorrection;
	private int screenDpiX;
	private int screenDpiY;
	/**
	 * Bit mask of ImageViewerNewImageResetOptions values.
	 */
	private int newImageResetOptions;
	/**
	 * Fallback screen DPI, fixed at 96 by the constructor.
	 */
	private final int defaultDpiX;
	private final int defaultDpiY;
	/**
	 * Replaced by a new Matrix in updateTransform when the values differ, never edited in place.
	 */
	private Matrix transformMatrix;
	private boolean resizeOnRotate;
	private ColorFilter colorFilter;
	private Paint paint;
	private boolean enableOwnerDraw;
	private boolean restrictScroll;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A null source rectangle draws the whole bitmap; save and restore keep the matrix from
		// affecting anything drawn after this view's content.
		if (imageBitmap != null && !imageBitmap.isRecycled() && !enableOwnerDraw) {
			canvas.save();
			canvas.concat(transformMatrix);
			canvas.drawBitmap(imageBitmap, null, imageBounds, paint);
			canvas.restore();
		}
	}

	public boolean getFlip() {
		return flip;
	}

	/**
	 * Compared by reference. Only the paint changes, so a redraw is enough and the transform stays
	 * as it is.
	 */
	public void setColorFilter(ColorFilter value) {
		if (colorFilter != value) {
			onPropertyChanged( "ColorFilter", colorFilter, colorFilter = value);
			paint.setColorFilter(this.colorFilter);
			invalidate();
		}
	}

	public double getAspectRatioCorrection() {
		return aspectRatioCorrection;
	}

	public ColorFilter getColorFilter() {
		return colorFilter;
	}

	public void setUseDpi(boolean newValue) {
		if (useDpi != newValue) {
			onPropertyChanged("UseDpi", useDpi, useDpi = newValue);
			updateTransform(true);
		}
	}

	public ImageBox(Context context) {
		this(context, null);
	}

	public ImageBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The default DPI fields must be set before initDefaults, which copies them into the screen
	 * DPI.
	 */
	public ImageBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultDpiX = 96;
		defaultDpiY = 96;
		basicLockChecked = false;
		initDefaults();
	}

	/**
	 * The larger of the two factors; because the Y factor includes aspect ratio correction, X 0.5
	 * with a correction of 1.5 gives 0.75.
	 */
	public double getCurrentScaleFactor() {
		return Math.max(currentXScaleFactor, currentYScaleFactor);
	}

	public boolean getUseDpi() {
		return useDpi;
	}

	public boolean canUpdate() {
		if (updateDepth == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts from the rotated or plain size, applies the DPI ratio, then stretches the height by
	 * the aspect correction. A 300x200 image at 90 degrees with return_logical true becomes
	 * 200x300; image DPI 192 at 96 screen DPI halves it to 100x150, and a correction of 1.5 gives
	 * 100x225.
	 */
	public LeadSizeD getInternalImageSize(boolean return_logical) {
		if (imageSize.isEmpty()) return LeadSizeD.getEmpty();
		LeadSizeD imageDpi = null;
		LeadSizeD screenDpi = null;

		LeadSizeD imageSize = getRotatedSize(return_logical);

		if (useDpi) {
			imageDpi = getImageDpiSize();
			screenDpi = getDpiSize(this.screenDpiX, this.screenDpiY, this.defaultDpiX, this.defaultDpiY);

			imageSize.setWidth(imageSize.getWidth() * screenDpi.getWidth() / imageDpi.getWidth());
			imageSize.setHeight(imageSize.getHeight() * screenDpi.getHeight() / imageDpi.getHeight());
		}

		imageSize.setHeight(imageSize.getHeight() * aspectRatioCorrection);

		return imageSize;
	}

	public ImageViewerSizeMode getSizeMode()  {
		return sizeMode;
	}

	public boolean getEnableDpiCorrection() {
		return enableDpiCorrection;
	}

	public void beginUpdate() {
		updateDepth += 1;
	}

	/**
	 * Not reported through onPropertyChanged. When false, getRotatedSize always returns the
	 * rotated bounding box.
	 */
	public void setRestrictScroll(boolean newValue) {
		if (restrictScroll != newValue) {
			restrictScroll = newValue;
			updateTransform(true);
		}
	}

	/**
	 * Requires the image size and DPI fields to be set; without an image the matrix becomes
	 * identity, so clearing the image also clears the transform.
	 */
	private void updateTransform(boolean update) {
		// Keeps the previous effective scale so a change can be reported at the end.
		double oldScaleFactor = 0;
		LeadSize viewSize = null;
		LeadSizeD rotatedSize = null;
		LeadSizeD imageSize = null;
		LeadSizeD internalImageSize = null;
		Matrix newMatrix = new Matrix();
		View parentView = (View)this.getParent();

		if (hasImage()) {

			// If RasterSupport reports the basic feature locked, the bitmap is dropped and a
			// RasterException propagates out of the calling setter.
			if (!basicLockChecked) {
				if (RasterSupport.isLocked(RasterSupportType.BASIC)) {
					imageBitmap = null;
					throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);
				}

				basicLockChecked = true;
			}

			oldScaleFactor = getCurrentScaleFactor();
			// The fit modes measure against the parent, because this view's own size is set from
			// the scaled image further down.
			viewSize = new LeadSize(parentView.getWidth(), parentView.getHeight());
			imageSize = getImageSize();
			rotatedSize = getRotatedSize(this.resizeOnRotate);
			internalImageSize = getInternalImageSize(this.resizeOnRotate);

			// For FIT with an internal size of 400x300 in a 200x200 parent, X is 0.5 and Y 0.667,
			// and the smaller wins, giving 0.5 for both. A 100x80 image already fits, so FIT keeps
			// 1, while FIT_ALWAYS would enlarge it to 2. STRETCH keeps both ratios.
			switch (sizeMode) {
			case ACTUAL_SIZE:
			case NONE:
				currentXScaleFactor = 1.0;
				currentYScaleFactor = 1.0;
				break;
			case FIT:
				currentXScaleFactor = viewSize.getWidth() / internalImageSize.getWidth();
				currentYScaleFactor = viewSize.getHeight() / internalImageSize.getHeight();

				if ((internalImageSize.getWidth() <= viewSize.getWidth() &&
						internalImageSize.getHeight() <= viewSize.getHeight())) {
					currentXScaleFactor = 1;
					currentYScaleFactor = currentXScaleFactor;
				} else {
					if (currentXScaleFactor > currentYScaleFactor) {
						currentXScaleFactor = currentYScaleFactor;
					}
					else {
						currentYScaleFactor = currentXScaleFactor;
					}
				}

				break;
			case FIT_ALWAYS:
				currentXScaleFactor = viewSize.getWidth() / internalImageSize.getWidth();
				currentYScaleFactor = viewSize.getHeight() / internalImageSize.getHeight();
				if (currentXScaleFactor > currentYScaleFactor) {
					currentXScaleFactor = currentYScaleFactor;
				}
				else {
					currentYScaleFactor = currentXScaleFactor;
				}

				break;
			case FIT_WIDTH:
				currentXScaleFactor = viewSize.getWidth() / internalImageSize.getWidth();
				currentYScaleFactor = currentXScaleFactor;
				break;
			case FIT_HEIGHT:
				currentYScaleFactor = viewSize.getHeight() / internalImageSize.getHeight();
				currentXScaleFactor = currentYScaleFactor;
				break;

			case STRETCH:
				currentXScaleFactor = viewSize.getWidth() / internalImageSize.getWidth();
				currentYScaleFactor = viewSize.getHeight() / internalImageSize.getHeight();
				break;
			default:
				break;
			}

			// The user factor multiplies every mode; the setters keep it at 1 for ACTUAL_SIZE.
			currentXScaleFactor *= this.scaleFactor;
			currentYScaleFactor *= this.scaleFactor;

			// Scaled size truncated to pixels; it becomes the view's minimum size and so the
			// scroll extent.
			int width = (int)(internalImageSize.getWidth() * currentXScaleFactor);
			int height = (int)(internalImageSize.getHeight() * currentYScaleFactor);

			// With rotation but no resize on rotate, the extent starts at the unrotated size and
			// grows toward the full rotated box, capped at the parent size. Unrotated width 300,
			// full rotated 500 and parent 400 give a width of 400, and rotatedSize becomes 400/500
			// of the full rotated width; a parent of 600 gives width 500 and the full rotated
			// width.
			if (!resizeOnRotate && (rotateAngle != 0) && restrictScroll) {
				internalImageSize = getInternalImageSize(true);

				int internalImageWidth = (int)(internalImageSize.getWidth() * currentXScaleFactor);
				int internalImageHeight = (int)(internalImageSize.getHeight() * currentYScaleFactor);
				LeadSizeD fullRotatedSize = getRotatedSize(true);

				if (width < viewSize.getWidth()) {
					if (viewSize.getWidth() < internalImageWidth) {
						width = viewSize.getWidth();
						rotatedSize.setWidth(width * fullRotatedSize.getWidth() / internalImageWidth );
					}
					else if(width < internalImageWidth) {
						width = internalImageWidth;
						rotatedSize.setWidth(fullRotatedSize.getWidth());
					}
				}
				if (height < viewSize.getHeight()) {
					if (viewSize.getHeight() < internalImageHeight) {
						height = viewSize.getHeight();
						rotatedSize.setHeight( height * fullRotatedSize.getHeight() / internalImageHeight );
					}
					else if(height < internalImageHeight) {
						height = internalImageHeight;
						rotatedSize.setHeight(fullRotatedSize.getHeight());
					}
				}
			}

			setMinimumWidth(width);
			setMinimumHeight(height);
			requestLayout();

			// The minimum size already includes aspect correction through internalImageSize; the
			// matrix works on uncorrected image pixels, so the correction is added to the Y factor
			// only now.
			currentYScaleFactor *= aspectRatioCorrection;

			// Centres the rotated image in the rotatedSize box. For 300x200 at 90 degrees the box
			// is 200x300: rotation about (150, 100) keeps the centre, and the shift of (-50, 50)
			// moves it to (100, 150), the box centre. With reverse the shift is -250, and the
			// negative X scale below mirrors the centre from -100 back to 100.
			double x = (getReverse() ? -(rotatedSize.getWidth() + imageSize.getWidth()) / 2 : (rotatedSize.getWidth() - imageSize.getWidth()) / 2);
			double y = (getFlip() ? -(rotatedSize.getHeight() + imageSize.getHeight()) / 2 : (rotatedSize.getHeight() - imageSize.getHeight()) / 2);
			newMatrix.setTranslate((float)x, (float)y);
			// preRotate makes the rotation apply before the translation, and postScale below makes
			// the scale apply after both.
			newMatrix.preRotate((float)rotateAngle, (float)(imageSize.getWidth() / 2), (float)(imageSize.getHeight() / 2));

			LeadSizeD displaySize = getDisplaySize();
			x = getReverse() ? -displaySize.getWidth() : displaySize.getWidth();
			y = getFlip() ? -displaySize.getHeight() : displaySize.getHeight();

			newMatrix.postScale((float)x, (float)y);

			// Reported under the ScaleFactor name, with the effective value rather than the user
			// factor.
			if (oldScaleFactor != getCurrentScaleFactor()) {
				onPropertyChanged("ScaleFactor", oldScaleFactor, getCurrentScaleFactor());
			}
		}

		boolean changed = false;

		// Android's Matrix equality compares values, so the hook fires only on a real change.
		if (!transformMatrix.equals(newMatrix)) { 
			changed = true; 
			transformMatrix = newMatrix; 
		}

		if (changed && canUpdate()) {
			onTransformChanged();
		}

		// Invalidates the parent, whereas invalidate() on this view is what endUpdate uses.
		if (update && canUpdate()) {
			parentView.invalidate();
		}
	}

	public double getScaleFactor()  {
		return scaleFactor;
	}

	public int getImageDpiY() {
		return imageDpiY;
	}

	public void update() {
		updateTransform(true);
	}

	public int getPaintFlags() {
		return paint.getFlags();
	}

	/**
	 * Unrotated counterpart of getInternalImageSize: the same DPI and aspect correction applied to
	 * the plain size.
	 */
	public LeadSizeD getRealImageSize() {
		if (imageSize.isEmpty()) return LeadSizeD.getEmpty();
		LeadSizeD imageSize = this.imageSize.clone();
		LeadSizeD imageDpi = null;
		LeadSizeD screenDpi = null;

		if (useDpi) {
			imageDpi = getImageDpiSize();
			screenDpi = getDpiSize(screenDpiX, screenDpiY, defaultDpiX, defaultDpiY);

			imageSize.setWidth(imageSize.getWidth() * screenDpi.getWidth() / imageDpi.getWidth());
			imageSize.setHeight(imageSize.getHeight() * screenDpi.getHeight() / imageDpi.getHeight());
		}

		imageSize.setHeight(imageSize.getHeight() * aspectRatioCorrection);

		return imageSize;
	}

	public LeadMatrix getTransform() {
		float elements[] = new float[9];
		// getValues fills a row-major 3x3 array, so indices 0 to 2 are the first row and 3 to 5
		// the second. They are passed column by column with the translations at 2 and 5 last, and
		// the perspective row is dropped.
		transformMatrix.getValues(elements);
		return new LeadMatrix(elements[0], elements[3], elements[1], elements[4], elements[2], elements[5]);
	}

	public void setImageDpiX(int value) {
		if (imageDpiX != value) {
			onPropertyChanged("ImageDpiX", imageDpiX, 	imageDpiX = value);
			updateTransform(true);
		}
	}

	public void setImageDpiY(int value) {
		if (imageDpiY != value) {
			onPropertyChanged("ImageDpiY", imageDpiY, imageDpiY = value);
			updateTransform(true);
		}
	}

	/**
	 * Returns the minimum set by updateTransform through getSuggestedMinimumHeight, or the current
	 * height when that minimum is zero.
	 */
	public int getMinimumHeight() {
		if(this.getSuggestedMinimumHeight() != 0) {
			return this.getSuggestedMinimumHeight();
		} else {
			return getHeight();
		}
	}

	/**
	 * Mirrors setScaleFactor: choosing ACTUAL_SIZE forces the user factor back to 1.
	 */
	public void setSizeMode(ImageViewerSizeMode value) {
		if (sizeMode != value) {
			onPropertyChanged("SizeMode", sizeMode, sizeMode = value);

			if (sizeMode == ImageViewerSizeMode.ACTUAL_SIZE && scaleFactor != 1.0) {
				onPropertyChanged("ScaleFactor", scaleFactor, scaleFactor = 1.0);
			}

			updateTransform(true);
		}
	}

	public void setScreenDpiX(int value) {
		if (screenDpiX != value) {
			onPropertyChanged("ScreenDpiX", screenDpiX, screenDpiX = value);
			updateTransform(true);
		}
	}

	/**
	 * rotationCos of 1 matches an angle of 0, and ALL makes every reset option apply on a new
	 * image.
	 */
	private void initDefaults() {
		this.setTag(IMAGE_BOX_TAG);
		imageSize = LeadSizeD.getEmpty();
		imageBounds = new RectF();
		scaleFactor = 1;
		aspectRatioCorrection = 1;
		currentXScaleFactor = 1;
		currentYScaleFactor = 1 * aspectRatioCorrection;
		flip = false;
		reverse = false;
		rotateAngle = 0;
		rotationSin = 0;
		rotationCos = 1;
		updateDepth = 0;
		useDpi = false;
		enableDpiCorrection = false;
		screenDpiX = this.defaultDpiX;
		screenDpiY = this.defaultDpiY;
		imageDpiX = 0;
		imageDpiY = 0;
		sizeMode = ImageViewerSizeMode.NONE;
		newImageResetOptions = ImageViewerNewImageResetOptions.ALL.getValue();
		transformMatrix = new Matrix();
		resizeOnRotate = true;
		colorFilter = null;
		paint = new Paint();
		enableOwnerDraw = false;
		restrictScroll = true;
	}

	private void clearImageBitmap() {
		this.imageBitmap = null;
	}

	public void setEnableDpiCorrection( boolean value) {
		if (enableDpiCorrection != value) {
			onPropertyChanged("EnableDpiCorrection", enableDpiCorrection, enableDpiCorrection = value);
			updateTransform(true);
		}
	}

	/**
	 * Only read when an image is set, so no transform update is needed.
	 */
	public void setNewImageResetOptions(int value) {
		if (newImageResetOptions != value) {
			onPropertyChanged("NewImageResetOptions", newImageResetOptions, newImageResetOptions = value);
		}
	}

	public void setReverse(boolean value) {
		if (reverse != value) {
			onPropertyChanged("Reverse", reverse, reverse = value);
			updateTransform(true);
		}
	}

	// Returns the plain image size, or the bounding size of the rotated image
	private LeadSizeD getRotatedSize(boolean return_logical) {
		LeadSizeD imageSize = getImageSize(); 
		if (!return_logical && restrictScroll) return imageSize;

		double width = Math.ceil(Math.abs(imageSize.getWidth() * this.rotationCos)) + Math.abs(imageSize.getHeight() * this.rotationSin);
		double height = Math.ceil(Math.abs(imageSize.getWidth() * this.rotationSin)) + Math.abs(imageSize.getHeight() * this.rotationCos);

		return new LeadSizeD(width, height);
	}

	public void setRotateAngle(double value) {
		// Java % keeps the sign, so 450 becomes 90 and -90 stays -90. Sine and cosine are stored
		// as absolute values because they only feed the bounding-box size. Both are taken as the
		// sine of an angle folded into 0..90, which is exactly 0 and 1 at the ends, so 90, 180 and
		// 270 degrees leave no rounding remainder for the ceiling in getRotatedSize.
		value = value % 360;
		if (rotateAngle != value) {
			onPropertyChanged("RotateAngle", rotateAngle, rotateAngle = value);
			// Folding maps 135 to 45 and -270 to 90, giving sine 1 and cosine 0 for the latter.
			double folded = Math.min(Math.abs(rotateAngle) % 180, 180 - Math.abs(rotateAngle) % 180);
			rotationSin = Math.sin(Math.toRadians(folded));
			rotationCos = Math.sin(Math.toRadians(90 - folded));
			updateTransform(true);
		}
	}

	public boolean getEnableOwnerDraw() {
		return enableOwnerDraw;
	}

	/**
	 * A zero image DPI falls back to the screen DPI, making the ratio 1. With correction on,
	 * unequal values take the larger: 300x150 becomes 300x300.
	 */
	private LeadSizeD getImageDpiSize() {
		LeadSizeD imageDpi = getDpiSize(imageDpiX, imageDpiY, screenDpiX, screenDpiY);

		if (enableDpiCorrection && imageDpi.getWidth() != imageDpi.getHeight()) {
			double maxSize = Math.max(imageDpi.getWidth(), imageDpi.getHeight());
			imageDpi.setWidth(maxSize);
			imageDpi.setHeight(maxSize);
		}

		return imageDpi;
	}

	/**
	 * A null size is reported as empty.
	 */
	public LeadSizeD getImageSize() {
		if (imageSize == null) {
			return LeadSizeD.getEmpty();
		} else {
			return imageSize.clone();
		}
	}

	public void setPaintFlags(int value) {
		// The flags live in the paint, so the old value is read from it rather than from a field.
		int oldValue = paint.getFlags();
		if (oldValue != value) {
			paint.setFlags(value);
			onPropertyChanged("PaintFlags", oldValue, value);
			invalidate();
		}
	}

	public Bitmap getImageBitmap() {
		return this.imageBitmap;
	}

	public void setFlip(boolean value) {
		if (flip != value) {
			onPropertyChanged("Flip", flip, flip = value);
			updateTransform(true);
		}
	}

	// Builds a DPI size, using the defaults (or 96) for zero values
	private LeadSizeD getDpiSize(double dpiX, double dpiY, double defaultDpiX, double defaultDpiY) {
		LeadSizeD size = new LeadSizeD(dpiX, dpiY);

		if (size.getWidth() == 0.0f) {
			if (defaultDpiX != 0) {
				size.setWidth(defaultDpiX);
			} else {
				size.setWidth(96); // default value
			}
		}

		if (size.getHeight() == 0.0f) {
			if (defaultDpiY != 0) {
				size.setHeight(defaultDpiY);
			} else {
				size.setHeight(96); // default value
			}
		}

		return size;
	}

	public int getMinimumWidth() {
		if(this.getSuggestedMinimumWidth() != 0) {
			return this.getSuggestedMinimumWidth();
		} else {
			return getWidth();
		}
	}

	public int getScreenDpiY() {
		return this.screenDpiY;
	}

	protected void onPropertyChanged(String name, Object oldValue, Object newValue) { }

	/**
	 * The transform is rebuilt on every size callback, while the size hook fires only when a
	 * dimension differs.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTransform(true);

		if ((w != oldw) || (h != oldh)) {
			onViewSizeChanged();
		}
	}
}
