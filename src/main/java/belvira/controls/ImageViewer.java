package belvira.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.ArrayList;

import belvira.LeadEvent;
import belvira.LeadMatrix;
import belvira.LeadPoint;
import belvira.LeadPointD;
import belvira.LeadRectD;
import belvira.LeadSize;
import belvira.LeadSizeD;
import belvira.RasterException;
import belvira.RasterExceptionCode;
import belvira.RasterSupport;
import belvira.RasterSupportType;

public class ImageViewer extends ViewGroup {
	/**
	 * Equals 0.001f widened to double, not the double 0.001. A float 0.001 read from XML
	 * attributes (see applyAttributes) therefore lands exactly on the bound and passes the range
	 * check in setScaleFactor.
	 */
	public static final double MINIMUM_SCALE_FACTOR = 0.0010000000474974513;
	public static final double MAXIMUM_SCALE_FACTOR = 1000;

	private PanLayout panLayout;
	private ImageBox imageBox;
	private ControlAlignment imageHorizontalAlignment;
	private final String imageHorizontalAlignmentProperty = "ImageHorizontalAlignment";
	private ControlAlignment imageVerticalAlignment;
	private final String imageVerticalAlignmentProperty = "ImageVerticalAlignment";
	private InteractiveService interactiveService;
	private final String interactiveServiceProperty = "InteractiveService";
	private boolean restrictHiddenScrollMode;
	private final String restrictHiddenScrollModeProperty = "RestrictHiddenScrollMode";
	private ScrollView verticalScrollView;
	private View verticalScrollContent;
	private HorizontalScrollView horizontalScrollView;
	private View horizontalScrollContent;
	private ImageViewerInteractiveMode touchInteractiveMode;
	private ImageViewerInteractiveMode pinchInteractiveMode;
	private ImageViewerInteractiveMode workingInteractiveMode;
	private ImageViewerScrollMode scrollMode;
	private final String scrollModeProperty = "ScrollMode";
	private ArrayList<ImageViewerDrawListener> drawListeners;
	private ArrayList<ScrollChangedListener> scrollChangedListeners;
	private ArrayList<TransformChangedListener> transformListeners;
	private ArrayList<ImageDrawListener> imageDrawListeners;
	private ArrayList<ImageBitmapChangedListener> imageBitmapListeners;
	private ArrayList<WorkingInteractiveModeChangedListener> workingInteractiveModeListeners;
	private PropertyChangeSupport propertyChangeSupport;

	private ImageViewerInteractiveModeListener interactiveModeListener = new ImageViewerInteractiveModeListener() {

		@Override
		public void workStarted(LeadEvent event) {
			Object source = event.getSource();
			// A work start raised by anything other than an ImageViewerInteractiveMode clears the
			// working mode instead of keeping the previous one.
			workingInteractiveMode = source instanceof ImageViewerInteractiveMode ? (ImageViewerInteractiveMode)source : null;
			onWorkingInteractiveModeChanged(event);
		}

		@Override
		public void workCompleted(LeadEvent event) {
			workingInteractiveMode = null;
			onWorkingInteractiveModeChanged(event);
		}
	};

	private void initialize(AttributeSet attrs) {
		// create the notification support
		this.propertyChangeSupport = new PropertyChangeSupport(this);

		// create the listeners' lists
		this.imageBitmapListeners = new ArrayList<ImageBitmapChangedListener>();
		this.transformListeners = new ArrayList<TransformChangedListener>();
		this.imageDrawListeners = new ArrayList<ImageDrawListener>();
		this.workingInteractiveModeListeners = new ArrayList<WorkingInteractiveModeChangedListener>();

		// by default scrolling is done in auto mode
		this.scrollMode = ImageViewerScrollMode.AUTO;

		// create the image control
		this.imageBox = new ImageBox(getContext(), attrs){
			@Override
			protected void onImageBitmapChanged() {
				ImageViewer.this.onImageBitmapChanged(LeadEvent.getEmpty(ImageViewer.this));
			}

			@Override
			protected void onViewSizeChanged() {
				ImageViewer.this.updateLayout();
			}

			@Override
			protected void onTransformChanged() {
				ImageViewer.this.onTransformChanged(LeadEvent.getEmpty(ImageViewer.this));
			}

			@Override
			protected void onPropertyChanged(String propertyName, Object oldValue, Object newValue) {
				ImageViewer.this.onPropertyChanged(propertyName, oldValue, newValue);
			}
		};

		// pan layout always occupies all available area
		this.panLayout = new PanLayout(this.getContext()){
			@Override
			protected void onPreDrawChild(Canvas canvas) {
				ImageViewerDrawEvent drawEvent = new ImageViewerDrawEvent(this, canvas);
				ImageViewer.this.onPreDrawImage(drawEvent);
			}

			@Override
			protected void onPostDrawChild(Canvas canvas) {
				ImageViewerDrawEvent drawEvent = new ImageViewerDrawEvent(this, canvas);
				ImageViewer.this.onPostDrawImage(drawEvent);
			}
		};

		// add the image control to the pan layout
		this.panLayout.addView(imageBox);
		
		// add the pan layout to the viewer
		this.addView(this.panLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// create the vertical scroll bar
		this.verticalScrollContent = new View(this.getContext());
		this.verticalScrollContent.setBackgroundColor(Color.TRANSPARENT);
		// These views only render the scroll bars. Touch and keys are refused so they never scroll
		// by themselves; their position is pushed from setScrollOffset and scrollBy, and their
		// content views are sized in updateScrollBars.
		this.verticalScrollView = new ScrollView(this.getContext()){
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// this scroll bar does not track touch events
				return false;
			}

			@Override
			public boolean executeKeyEvent(KeyEvent event) {
				// this scroll bar does not track keys events
				return false;
			}
		};
		this.verticalScrollView.addView(this.verticalScrollContent);
		// Added after the pan layout, so the bars draw over the image.
		this.addView(this.verticalScrollView);

		// create the horizontal scroll bar
		this.horizontalScrollContent = new View(this.getContext());
		this.horizontalScrollContent.setBackgroundColor(Color.TRANSPARENT);
		this.horizontalScrollView = new HorizontalScrollView(this.getContext()){
			@Override
			public boolean executeKeyEvent(KeyEvent event) {
				// this scroll bar does not track keys events
				return false;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// this scroll bar does not track touch events
				return false;
			}
		};
		this.horizontalScrollView.addView(this.horizontalScrollContent);
		this.addView(this.horizontalScrollView);

		// make scrolls invisible by default
		this.verticalScrollView.setVisibility(View.INVISIBLE);
		this.horizontalScrollView.setVisibility(View.INVISIBLE);

		// center by default
		this.imageHorizontalAlignment = ControlAlignment.CENTER;
		this.imageVerticalAlignment = ControlAlignment.CENTER;
		this.updateGravity();

		// create the listeners' lists
		this.drawListeners = new ArrayList<ImageViewerDrawListener>();
		this.scrollChangedListeners = new ArrayList<ScrollChangedListener>();

		// create the interactive services
		this.createInteractiveService();
		this.restrictHiddenScrollMode = true;

		// setLayerType exists only from API 11, so it is looked up by reflection instead of called
		// directly. Any failure is swallowed and the default layer type stays.
		if(Build.VERSION.SDK_INT >= 11){
			// switch the viewer to a software layer through reflection
			try {
				Method setLayerType = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
				setLayerType.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Throwable t) { }
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = super.getChildCount();

		for(int i = 0; i < count; ++i){
			// get the current child
			View child = this.getChildAt(i);

			// layout only visible children
			if (child.getVisibility() != View.GONE) {
				// All children share the same padding origin and keep their measured size, so the
				// scroll bars overlay the pan layout instead of sitting beside it.
				int childLeft = this.getPaddingLeft();
				int childTop = this.getPaddingTop();
				int childRight = childLeft + child.getMeasuredWidth();
				int childBottom = childTop + child.getMeasuredHeight();
				child.layout(childLeft, childTop, childRight, childBottom);
			}
		}
		
		// With an image loaded but no positive minimum size on the image box yet, the box is
		// updated once the children have bounds.
		if(this.hasImage() && this.imageBox.getMinimumWidth() <= 0 && this.imageBox.getMinimumHeight() <= 0)
			this.imageBox.update();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSum = 0;
		int heightSum = 0;

		int children = getChildCount();
		for(int i = 0; i < children; ++i){
			View child = this.getChildAt(i);

            // measure only visible children
            if (child.getVisibility() != View.GONE)
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
		}
		
		// Child sizes never enter the sums. The viewer's size comes from the spec: EXACTLY gives
		// the spec size, AT_MOST gives at most the padding, UNSPECIFIED gives the padding.
		widthSum += getPaddingLeft() + getPaddingRight();
		heightSum += getPaddingTop() + getPaddingBottom();
		
		setMeasuredDimension(resolveSize(widthSum, widthMeasureSpec), resolveSize(heightSum, heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Gravity and scroll bar visibility compare the image box size with the viewer's width and
		// height, so both are recomputed on resize.
		this.updateLayout();

		if(this.interactiveService != null)
			this.interactiveService.onSizeChanged(LeadEvent.getEmpty(this));
	}

	/**
	 * Gets the alignment of the viewer's image
	 * @return Alignment of the image in the control. This applies to the vertical axis.
	 */
	public ControlAlignment getImageVerticalAlignment(){
		return this.imageVerticalAlignment;
	}

	/**
	 * Sets the alignment of the viewer's image. The image must have dimensions less than the dimensions of the control for this property to work.
	 * @param value Alignment of the image in the control. This applies to the vertical axis.
	 */
	public void setImageVerticalAlignment(ControlAlignment value){
		if (this.imageVerticalAlignment != value){
			final ControlAlignment oldValue = this.imageVerticalAlignment;

			this.imageVerticalAlignment = value;

			// The property event fires before gravity and the transform event are updated, so
			// property listeners still see the old layout.
			this.onPropertyChanged(this.imageVerticalAlignmentProperty, oldValue, this.imageVerticalAlignment);

			// update the layout
			this.updateGravity();
			// The image origin depends on alignment, so transform listeners are told.
			this.onTransformChanged(LeadEvent.getEmpty(this));
			this.panLayout.invalidate();
			this.invalidate();
		}
	}

	/**
	 * Gets the alignment of the viewer's image
	 * @return Alignment of the image in the control. This applies to the horizontal axis.
	 */
	public ControlAlignment getImageHorizontalAlignment(){
		return this.imageHorizontalAlignment;
	}

	/**
	 * Sets the alignment of the viewer's image. The image must have dimensions less than the dimensions of the control for this property to work.
	 * @param value Alignment of the image in the control. This applies to the horizontal axis.
	 */
	public void setImageHorizontalAlignment(ControlAlignment value){
		if (this.imageHorizontalAlignment != value){
			final ControlAlignment oldValue = this.imageHorizontalAlignment;

			this.imageHorizontalAlignment = value;

			this.onPropertyChanged(this.imageHorizontalAlignmentProperty, oldValue, this.imageHorizontalAlignment);

			// update the layout
			this.updateGravity();
			this.onTransformChanged(LeadEvent.getEmpty(this));
			this.panLayout.invalidate();
			this.invalidate();
		}
	}

	/**
	 * Gets the interactive service responsible for maintaining the interactive modes for the control.
	 * @return Interactive service of the control.
	 */
	public InteractiveService getInteractiveService(){
		return this.interactiveService;
	}

	/**
	 * Sets the interactive service that will enable touch and pinch interaction in the viewer.
	 * @param value Interactive service to set.
	 */
	public void setInteractiveService(InteractiveService value){
		// Null-safe inequality: setting null over null does nothing, and equals decides between
		// two services.
		if (this.interactiveService == null ? value != null : !this.interactiveService.equals(value)){
			// Both modes were started against the old service, so they are stopped and dropped
			// before the swap. With both fields null, updateInteractiveListening then stops the
			// old service listening. A new service starts with no modes attached.
			if (this.interactiveService != null){
				if(this.touchInteractiveMode != null){
					this.detachInteractiveMode(this.touchInteractiveMode);
					this.touchInteractiveMode = null;
				}
	
				if(this.pinchInteractiveMode != null){
					this.detachInteractiveMode(this.pinchInteractiveMode);
					this.pinchInteractiveMode = null;
				}

				this.updateInteractiveListening();
			}

			InteractiveService oldValue = this.interactiveService;
			this.interactiveService = value;
			this.onPropertyChanged(this.interactiveServiceProperty, oldValue, value);
		}
	}

	/**
	 * Gets the scroll mode of the viewer
	 * @return Current scroll mode.
	 */
	public ImageViewerScrollMode getScrollMode(){
		return this.scrollMode;
	}

	/**
	 * Sets the scroll mode of the viewer
	 * @param value Scroll mode to be set.
	 */
	public void setScrollMode(ImageViewerScrollMode value){
		if (this.scrollMode != value) {
			final ImageViewerScrollMode oldValue = this.scrollMode;

			this.scrollMode = value;

			onPropertyChanged(this.scrollModeProperty, oldValue, this.scrollMode);

			// The new mode's restriction reaches the pan layout first, so the clamp below uses it.
			this.updateScrollBars();

			// An unrestricted hidden mode can leave the offset outside the range, so moving to
			// AUTO clamps it, and moving from AUTO to HIDDEN returns to 0,0. Changes to or from
			// DISABLED neither clamp nor reset.
			if(oldValue == ImageViewerScrollMode.HIDDEN && this.scrollMode == ImageViewerScrollMode.AUTO)
				this.panLayout.correctScroll(); // when switched to Auto mode correct scrolling
			else if(oldValue == ImageViewerScrollMode.AUTO && this.scrollMode == ImageViewerScrollMode.HIDDEN) {
				// Runs after scrollMode is already HIDDEN, so the DISABLED guard in
				// setScrollOffset does not block it.
				this.setScrollOffset(new LeadPoint(0, 0)); // when switched to Hidden mode from Auto mode reset the scroll position
			}
		}
	}

	/**
	 * Gets a value indicating whether scrolling is restricted when the scroll mode is hidden.
	 * @return Indicates whether scrolling is restricted when the scroll mode is hidden.
	 */
	public boolean getRestrictHiddenScrollMode(){
		return this.restrictHiddenScrollMode;
	}

	/**
	 * Sets a value indicating whether scrolling is restricted when the scroll mode is hidden.
	 * @param value Indicates whether to restrict scrolling when the scroll mode is hidden.
	 */
	public void setRestrictHiddenScrollMode(boolean value){
		if (this.restrictHiddenScrollMode != value) {
			final Boolean oldValue = this.restrictHiddenScrollMode;

			this.restrictHiddenScrollMode = value;

			onPropertyChanged(this.restrictHiddenScrollModeProperty, oldValue, this.restrictHiddenScrollMode);
			
			// The new flag must reach the pan layout and image box through updateScrollBars before
			// correctScroll, or the clamp would use the old restriction.
			this.updateScrollBars();
			
			if(this.restrictHiddenScrollMode)
				this.panLayout.correctScroll();
		}
	}
	
	/**
	 * Gets the aspect ratio correction value.
	 * @return Inverse aspect ratio value applied to the image height.
	 */
	public double getAspectRatioCorrection(){
		return this.imageBox.getAspectRatioCorrection();
	}

	/**
	 * Sets the aspect ratio correction value.
	 * @param value Inverse aspect ratio value applied to the image height. Must be greater than 0.
	 */
	public void setAspectRatioCorrection(double value){
		// Must be strictly positive.
		if (value <= 0)
			throw new IllegalArgumentException("'AspectRatioCorrection' must a value greater than 0");

		this.imageBox.setAspectRatioCorrection(value);

		this.updateLayout();
	}

	/**
	 * Gets a value indicating whether the image is resized when it is rotated.
	 * @return Indicates whether the image is resized on rotation.
	 */
	public boolean getResizeOnRotate(){
		return this.imageBox.getResizeOnRotate();
	}

	/**
	 * Sets a value indicating whether the image is resized when it is rotated.
	 * @param value Indicates whether the image is resized on rotation.
	 */
	public void setResizeOnRotate(boolean value){
		this.imageBox.setResizeOnRotate(value);
	}

	/**
	 * Gets the options used when loading a new image
	 * @return The options used when loading a new image.
	 */
	public int getNewImageResetOptions(){
		return this.imageBox.getNewImageResetOptions();
	}

	/**
	 * Sets the options used when loading a new image
	 * @param value The options used when loading a new image.
	 */
	public void setNewImageResetOptions(int value){
		this.imageBox.setNewImageResetOptions(value);
	}

	/**
	 * Gets the size mode of the viewer.
	 * @return Currently used size mode.
	 */
	public ImageViewerSizeMode getSizeMode(){
		return this.imageBox.getSizeMode();
	}

	/**
	 * Sets the size mode of the viewer.
	 * @param value Size mode to be set.
	 */
	public void setSizeMode(ImageViewerSizeMode value){
		this.imageBox.setSizeMode(value);

		this.updateLayout();
	}

	/**
	 * Gets a value indicating whether owner draw is enabled
	 * @return <b>true</b>, if owner draw is enabled; <b>false</b> otherwise.
	 */
	public boolean getEnableOwnerDraw() {
		return this.imageBox.getEnableOwnerDraw();
	}

	/**
	 * Sets a value indicating whether owner draw is enabled
	 * @param value Enable or disable owner draw
	 */
	public void setEnableOwnerDraw(boolean value) {
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		this.imageBox.setEnableOwnerDraw(value);
	}

	/**
	 * Gets the Bitmap to be displayed
	 * @return The Bitmap to be displayed
	 */
	public Bitmap getImageBitmap() {
		return this.imageBox.getImageBitmap();
	}

	/**
	 * Sets the Bitmap to be displayed
	 * @param image A Bitmap to be displayed
	 */
	public void setImageBitmap(Bitmap image) {
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		// When SCROLL_OFFSET is in the reset options, the offset is reset before the bitmap
		// changes. Afterwards the layout follows the new size, and correctScroll brings any kept
		// offset back into the new range.
		this.resetScrollOffsetOnNewImage();

		this.imageBox.setImageBitmap(image);

		this.updateLayout();

		this.panLayout.correctScroll();
	}

	/**
	 * Gets the paint flags used when drawing the image.
	 * @return Current paint flags.
	 */
	public int getPaintFlags() {
		return this.imageBox.getPaintFlags();
	}

	/**
	 * Sets the paint flags used when drawing the image.
	 * @param value Paint flags to use.
	 */
	public void setPaintFlags(int value) {
		this.imageBox.setPaintFlags(value);
	}

	/**
	 * Converts a point between control and image coordinates.
	 * @param sourceType Type of point to convert from.
	 * @param destType Type of point to convert to.
	 * @param point Point to convert.
	 * @return Converted point
	 */
	public LeadPointD convertPoint(CoordinateType sourceType, CoordinateType destType, LeadPointD point){
		// A null point is treated as (0,0). The result is always a new point, even when the two
		// types match.
		LeadPointD result = new LeadPointD(0, 0);

		if (point != null){
			result = new LeadPointD(point.getX(), point.getY());
		}

		if (sourceType == destType)
			return result;

		// From CONTROL the inverted transform is applied whatever destType is; any other source
		// type returns the copy unchanged.
		if (sourceType == CoordinateType.CONTROL){
			LeadMatrix matrix = this.getTransform();
			matrix.invert();

			return matrix.transformPoint(result);

		} else if (sourceType == CoordinateType.IMAGE){
			return this.getTransform().transformPoint(result);
		}

		return result;
	}

	/**
	 * Converts a rectangle between control and image coordinates.
	 * @param sourceType Type of rectangle to convert from.
	 * @param destType Type of rectangle to convert to.
	 * @param rect Rectangle to convert.
	 * @return Converted rectangle
	 */
	public LeadRectD convertRect(CoordinateType sourceType, CoordinateType destType, LeadRectD rect){
		// A null or empty rectangle is returned without conversion, and an empty input comes back
		// as the same instance, not a copy.
		if (rect == null)
			rect = new LeadRectD();

		if (rect.isEmpty())
			return rect;

		if (sourceType == destType)
			return rect.clone();

		// Only the top-left and bottom-right corners are mapped. Under rotation or flip they can
		// trade sides, and fromLTRB receives them as mapped.
		LeadPointD topLeft = rect.getTopLeft();
		LeadPointD bottomRight = rect.getBottomRight();
		topLeft = this.convertPoint(sourceType, destType, topLeft);
		bottomRight = this.convertPoint(sourceType, destType, bottomRight);

		return LeadRectD.fromLTRB(topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY());
	}

	/**
	 * Gets the transformation matrix of the control
	 * @return Current transformation matrix
	 */
	public LeadMatrix getTransform(){
		return this.getTransform(this.getUseDpi());
	}

	/**
	 * Gets the transformation matrix of the control
	 * @return Current transformation matrix
	 */
	public LeadMatrix getTransform(boolean useDpi){
		// The origin is the alignment offset minus the scroll offset. Example: viewer 1000 wide,
		// image box 600 wide, CENTER gives x = 200; an image box 1500 wide at scroll 300 gives x =
		// -300.
		LeadPoint origin = this.computeImageOrigin();

		LeadMatrix transform = this.imageBox.getTransform(useDpi);
		transform.translate(origin.getX(), origin.getY());

		return transform;
	}

	/**
	 * Gets the horizontal and vertical coordinates where the scroll bar offsets to.
	 * @return The horizontal and vertical coordinates where the scroll bar offsets to. The return value is in control coordinates.
	 */
	public LeadPoint getScrollOffset(){
		// The offset lives on the pan layout, not on the viewer.
		return new LeadPoint(this.panLayout.getScrollX(), this.panLayout.getScrollY());
	}

	/**
	 * Sets the horizontal and vertical coordinates where the scroll bar offsets to.
	 * @param value The horizontal and vertical coordinates where the scroll bar offsets to. The given value should be in control coordinates.
	 */
	public void setScrollOffset(LeadPoint value){
		// In DISABLED mode all programmatic scrolling is ignored.
		if(this.scrollMode == ImageViewerScrollMode.DISABLED)
			return;

		final int oldX = this.panLayout.getScrollX();
		final int oldY = this.panLayout.getScrollY();

		// The pan layout may adjust the requested position, so the values are read back. Events
		// fire only when the offset really changed: the scroll event first, then the transform
		// event.
		this.panLayout.scrollTo(value.getX(), value.getY());

		final int newX = this.panLayout.getScrollX();
		final int newY = this.panLayout.getScrollY();

		if (oldX != newX || oldY != newY) {
			this.onScrollChanged(LeadEvent.getEmpty(this));

			if(this.scrollMode == ImageViewerScrollMode.AUTO){
				// Both bars get the same point. Each moves only along its own axis, because its
				// content matches the viewer in the other dimension.
				this.verticalScrollView.scrollTo(newX, newY);
				this.horizontalScrollView.scrollTo(newX, newY);
			}

			this.onTransformChanged(LeadEvent.getEmpty(this));
		}
	}

	/**
	 * Gets current scroll offset range.
	 * @return Scroll range of the control.
	 */
	public LeadSize getScrollRange(){
		// Example: an image box of 1500x800 in a 1000x1000 viewer gives a range of 500x0. The
		// range is never negative.
		return new LeadSize(Math.max(0, this.imageBox.getMinimumWidth() - this.getWidth()), Math.max(0, this.imageBox.getMinimumHeight() - this.getHeight()));
	}

	/**
	 * Gets the interactive mode in charge of touch interaction for the viewer
	 * @return Attached interactive mode. May be <b>null</b>.
	 */
	public ImageViewerInteractiveMode getTouchInteractiveMode(){
		return this.touchInteractiveMode;
	}

	/**
	 * Sets the interactive mode that will enable touch interaction in the viewer.
	 * @param value Interactive mode to set.
	 */
	public void setTouchInteractiveMode(ImageViewerInteractiveMode value){
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		// With no service and no current touch mode the call is ignored, even for a non-null
		// value.
		if(this.touchInteractiveMode == null && this.interactiveService == null)
			return;

		if(this.interactiveService == null)
			throw new RuntimeException("Cannot set an interactive mode while InteractiveService is null");

		if (this.touchInteractiveMode != value){
			// Listening stops first; attachInteractiveMode restarts it if either mode is still
			// set.
			this.interactiveService.stopListening();

			this.detachInteractiveMode(this.touchInteractiveMode);
			// The field must be assigned before attachInteractiveMode, which decides listening
			// from the fields.
			this.touchInteractiveMode = value;

			this.attachInteractiveMode(this.touchInteractiveMode);
		}
	}

	/**
	 * Gets the interactive mode in charge of pinch interaction for the viewer
	 * @return Attached interactive mode. May be <b>null</b>.
	 */
	public ImageViewerInteractiveMode getPinchInteractiveMode(){
		return this.pinchInteractiveMode;
	}

	/**
	 * Sets the interactive mode that will enable pinch interaction in the viewer.
	 * @param value Interactive mode to set.
	 */
	public void setPinchInteractiveMode(ImageViewerInteractiveMode value){
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		// Unlike the touch setter, this throws without a service, and listening is not stopped
		// before the swap.
		if(this.interactiveService == null)
			throw new RuntimeException("Cannot set an interactive mode while InteractiveService is null");

		if(this.pinchInteractiveMode == value)
			return;

		this.detachInteractiveMode(this.pinchInteractiveMode);

		this.pinchInteractiveMode = value;

		this.attachInteractiveMode(this.pinchInteractiveMode);
	}

	/**
	 * Gets the interactive mode that currently working.
	 * @return Working interactive mode. May be <b>null</b>.
	 */
	public ImageViewerInteractiveMode getWorkingInteractiveMode(){
		return this.workingInteractiveMode;
	}

	/**
	 * Scales the image using a rectangle in control coordinates.
	 * @param rect Origin and size of the rectangle to zoom.
	 */
	public void zoomToRect(LeadRectD rect){
		// A zero-width or zero-height rectangle is ignored, which also keeps the divisions below
		// off zero.
		if (rect.getLeft() == rect.getRight() || rect.getTop() == rect.getBottom())
			return;

		rect = this.copyRect(rect);

		double f = 1;

		// The factor is taken along the longer side of rect, from the scale in effect. Example:
		// current scale 2, rect 500 wide, viewer 2000 wide gives 500 / 2 = 250, then f = 2000 /
		// 250 = 8.
		if (rect.getWidth() >= rect.getHeight()){
			double rectWidth = (rect.getWidth()) / this.getCurrentXScaleFactor();
			f = (this.getWidth()) / rectWidth;

		} else {
			double rectHeight = (rect.getHeight()) / this.getCurrentYScaleFactor();
			f = (this.getHeight()) / rectHeight;
		}
		
		// Out-of-range factors leave the view unchanged instead of being clamped as in zoom.
		if (f < ImageViewer.MINIMUM_SCALE_FACTOR || f > ImageViewer.MAXIMUM_SCALE_FACTOR)
			return;

		LeadPointD center = new LeadPointD(rect.getWidth() / 2 + rect.getLeft(), rect.getHeight() / 2 + rect.getTop());

		// The rectangle's center goes into image coordinates before the scale changes and back
		// afterwards, so the same image point ends up centered.
		center = this.convertPoint(CoordinateType.CONTROL, CoordinateType.IMAGE, center);

		// beginUpdate and endUpdate bracket the changes; finally makes endUpdate run even if a
		// setter throws.
		this.beginUpdate();
		try{
			this.setSizeMode(ImageViewerSizeMode.NONE);
			this.setScaleFactor(f);
			center = this.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, center);
			// centerAtPoint takes the point with the scroll offset added, as the center-at mode
			// hands it.
			LeadPoint scroll = this.getScrollOffset();
			this.centerAtPoint(new LeadPointD(center.getX() + scroll.getX(), center.getY() + scroll.getY()));
		} finally {
			this.endUpdate();
		}
	}

	/**
	 * Gets the size of the viewer's image.
	 * @return Current image size in image coordinates.
	 */
	public LeadSizeD getImageSize(){
		return this.imageBox.getImageSize();
	}

	/**
	 * Sets the size of the viewer's image.
	 * @param value Image size in image coordinates.
	 */
	public void setImageSize(LeadSize value){
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		this.imageBox.setImageSize(value);

		this.updateLayout();
	}

	/**
	 * Gets the display DPI in x-axis
	 * @return Current DPI in x-axis
	 */
	public int getScreenDpiX(){
		return this.imageBox.getScreenDpiX();
	}

	/**
	 * Sets the display DPI in x-axis
	 * @param value DPI in x-axis to use in conversions.
	 */
	public void setScreenDpiX(int value){
		this.imageBox.setScreenDpiX(value);

		this.updateLayout();
	}

	/**
	 * Gets the display DPI in y-axis
	 * @return Current DPI in y-axis
	 */
	public int getScreenDpiY(){
		return this.imageBox.getScreenDpiY();
	}

	/**
	 * Sets the display DPI in y-axis
	 * @param value DPI in y-axis to use in conversions.
	 */
	public void setScreenDpiY(int value){
		this.imageBox.setScreenDpiY(value);

		this.updateLayout();
	}

	/**
	 * Gets the image DPI in x-axis
	 * @return Current DPI in x-axis
	 */
	public int getImageDpiX(){
		return this.imageBox.getImageDpiX();
	}

	/**
	 * Sets the image DPI in x-axis
	 * @param value DPI in x-axis to use in conversions.
	 */
	public void setImageDpiX(int value){
		this.imageBox.setImageDpiX(value);

		this.updateLayout();
	}

	/**
	 * Gets the image DPI in y-axis
	 * @return Current DPI in y-axis
	 */
	public int getImageDpiY(){
		return this.imageBox.getImageDpiY();
	}

	/**
	 * Sets the image DPI in y-axis
	 * @param value DPI in y-axis to use in conversions.
	 */
	public void setImageDpiY(int value){
		this.imageBox.setImageDpiY(value);

		this.updateLayout();
	}

	/**
	 * Gets a value indicating whether the image size is corrected with the DPI values.
	 * @return <b>true</b> if the ImageDpi and ScreenDpi are used to correct the real image size; <b>false</b> otherwise.
	 */
	public boolean getUseDpi(){
		return this.imageBox.getUseDpi();
	}

	/**
	 * Sets a value indicating whether the image size is corrected with the DPI values.
	 * @param value Indicates whether to correct the real image size using the ImageDpi and ScreenDpi.
	 */
	public void setUseDpi(boolean value){
		this.imageBox.setUseDpi(value);

		this.updateLayout();
	}

	/**
	 * Gets a value indicating whether the viewer should scale the image based on the DPI values
	 * @return <b>true</b> if it corrects the scale factor with the ImageDpi and ScreenDpi values; <b>false</b> otherwise.
	 */
	public boolean getEnableDpiCorrection(){
		return this.imageBox.getEnableDpiCorrection();
	}

	/**
	 * Sets a value indicating whether the viewer should scale the image based on the DPI values
	 * @param value Indicates whether the viewer should correct the scale factor with the ImageDpi and ScreenDpi values.
	 */
	public void setEnableDpiCorrection(boolean value){
		this.imageBox.setEnableDpiCorrection(value);

		this.updateLayout();
	}

	/**
	 * Gets the scaling factor
	 * @return Current scaling factor.
	 */
	public double getScaleFactor(){
		return this.imageBox.getScaleFactor();
	}

	/**
	 * Sets the scaling factor
	 * @param value Scaling factor to be set.
	 */
	public void setScaleFactor(double value){
		if (value <= 0)
			throw new IllegalArgumentException("'ScaleFactor' must a value greater than 0");

		if (value < ImageViewer.MINIMUM_SCALE_FACTOR || value > ImageViewer.MAXIMUM_SCALE_FACTOR)
			throw new IllegalArgumentException("'ScaleFactor' must a value between 0.001 and 1000");

		this.imageBox.setScaleFactor(value);

		this.updateLayout();
	}

	/**
	 * Gets the origin of the default zoom operation, based on the image alignment.
	 * @return The origin point of the default zoom in control coordinates.
	 */
	public LeadPointD getDefaultZoomOrigin(){
		// NEAR leaves that coordinate at 0, and an empty image gives image point (0,0) before
		// conversion.
		LeadPointD origin = new LeadPointD();
		LeadSizeD size = this.getImageSize();

		if (!size.isEmpty()){
			if (this.getImageHorizontalAlignment() == ControlAlignment.CENTER){
				origin.setX(size.getWidth() / 2);

			} else if (this.getImageHorizontalAlignment() == ControlAlignment.FAR){
				origin.setX(size.getWidth());
			}

			if (this.getImageVerticalAlignment() == ControlAlignment.CENTER){
				origin.setY(size.getHeight() / 2);

			} else if (this.getImageVerticalAlignment() == ControlAlignment.FAR){
				origin.setY(size.getHeight());
			}
		}

		origin = this.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, origin);

		return origin;
	}

	/**
	 * Gets current scaling factor in x-axis
	 * @return Current scaling factor in x-axis.
	 */
	public double getCurrentXScaleFactor(){
		return this.imageBox.getCurrentXScaleFactor();
	}

	/**
	 * Gets current scaling factor in y-axis
	 * @return Current scaling factor in y-axis.
	 */
	public double getCurrentYScaleFactor(){
		return this.imageBox.getCurrentYScaleFactor();
	}

	/**
	 * Gets the uniform scaling factor.
	 * @return Current uniform scaling factor.
	 */
	public double getCurrentScaleFactor(){
		return this.imageBox.getCurrentScaleFactor();
	}

	/**
	 * Gets the angle of rotation
	 * @return Current angle of rotation in degrees.
	 */
	public double getRotateAngle() {
		return this.imageBox.getRotateAngle();
	}

	/**
	 * Sets the angle of rotation
	 * @param value Angle of rotation in degrees.
	 */
	public void setRotateAngle(double value) {
		this.imageBox.setRotateAngle(value);

		this.updateLayout();
	}

	/**
	 * Gets a value indicating whether the image should be flipped horizontally
	 * @return <b>true</b> if the image is flipped horizontally; <b>false</b> otherwise.
	 */
	public boolean getFlip() {
		return this.imageBox.getFlip();
	}

	/**
	 * Sets a value indicating whether the image should be flipped horizontally
	 * @param value Indicates whether to flip the image horizontally.
	 */
	public void setFlip(boolean value) {
		this.imageBox.setFlip(value);
	}

	/**
	 * Gets a value indicating whether the image should be flipped vertically
	 * @return <b>true</b> if the image is flipped vertically; <b>false</b> otherwise.
	 */
	public boolean getReverse() {
		return this.imageBox.getReverse();
	}

	/**
	 * Sets a value indicating whether the image should be flipped vertically
	 * @param value Indicates whether to flip the image vertically.
	 */
	public void setReverse(boolean value) {
		this.imageBox.setReverse(value);
	}

	/**
	 * Gets the color filter applied to the image.
	 * @return Current color filter.
	 */
	public ColorFilter getColorFilter(){
		return this.imageBox.getColorFilter();
	}

	/**
	 * Sets the color filter applied to the image.
	 * @param colorFilter Color filter to apply.
	 */
	public void setColorFilter(ColorFilter colorFilter) {
		this.imageBox.setColorFilter(colorFilter);
	}

	/**
	 * Gets the center of the image in control coordinates.
	 * @return The point that is the center of the image.
	 */
	public LeadPointD getImageControlCenter(){
		LeadPointD point = this.getImageCenter();

		point = this.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, point);

		return point;
	}

	/**
	 * Gets the rectangle that corresponds to the bounds of the viewer's image.
	 * @param clipped Indicates whether to clip the image rectangle to the rectangle of the control.
	 * @return Image bounding rectangle in control coordinates.
	 */
	public LeadRectD imageControlRectangle(boolean clipped){
		LeadPoint origin = this.computeImageOrigin();

		LeadRectD rect = new LeadRectD(origin.getX(), origin.getY(), this.imageBox.getMinimumWidth(), this.imageBox.getMinimumHeight());

		// Clipping intersects with the viewer's own bounds; an empty rectangle is returned
		// unclipped.
		if (!rect.isEmpty() && clipped)
			rect.intersect(new LeadRectD(0, 0, this.getWidth(), this.getHeight()));

		return rect;
	}

	/**
	 * Scrolls the contents of the ImageViewer by a given offset.
	 * @param point Offset value.
	 */
	public void scrollBy(LeadPoint point){
		if(this.scrollMode == ImageViewerScrollMode.DISABLED)
			return;

		int oldX = this.panLayout.getScrollX();
		int oldY = this.panLayout.getScrollY();

		this.panLayout.scrollBy(point.getX(), point.getY());

		int newX = this.panLayout.getScrollX();
		int newY = this.panLayout.getScrollY();

		if (oldX != newX || oldY != newY) {
			this.onScrollChanged(LeadEvent.getEmpty(this));

			if(this.scrollMode == ImageViewerScrollMode.AUTO){
				this.verticalScrollView.scrollTo(newX, newY);
				this.horizontalScrollView.scrollTo(newX, newY);
			}

			this.onTransformChanged(LeadEvent.getEmpty(this));
		}
	}

	/**
	 * Scrolls the contents of the ImageViewer by a given offset.
	 * @param x Offset in the x-axis.
	 * @param y Offset in the y-axis.
	 */
	public void scrollBy(int x, int y) {
		scrollBy(new LeadPoint(x, y));
	}

	/**
	 * Scrolls the contents of the ImageViewer to a given offset.
	 * @param x Offset in the x-axis.
	 * @param y Offset in the y-axis.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// View.scrollTo is redirected so the viewer itself never scrolls; the pan layout holds the
		// offset.
		setScrollOffset(new LeadPoint(x, y));
	}

	/**
	 * Scrolls the image to center at a given image point.
	 * @param point the image point to center at in control coordinates
	 */
	public void centerAtPoint(LeadPointD point){
		if (!this.hasImage())
			return;
		
		// Integer division, so a viewer 1001 wide centers at 500. Example: a point at x 700 with
		// scroll 0 scrolls by 200. The casts below truncate toward zero.
		double x = this.panLayout.getScrollX() + (this.getWidth() / 2);
		double y = this.panLayout.getScrollY() + (this.getHeight() / 2);
		
		this.scrollBy(new LeadPoint((int) (point.getX() - x), (int) (point.getY() - y)));
	}

	/**
	 * Use the zoom function to scale the image
	 * @param sizeMode The size mode used in zoom
	 * @param scaleFactor The scale factor value used in the zoom
	 * @param origin The origin of the view that will keep at the same location after the zooming function is done
	 */
	public void zoom(ImageViewerSizeMode sizeMode, double scaleFactor, LeadPointD origin){
		// Factors are clamped here, while setScaleFactor would throw for them.
		scaleFactor = Math.max(MINIMUM_SCALE_FACTOR, Math.min(MAXIMUM_SCALE_FACTOR, scaleFactor));

		if (origin == null)
			origin = new LeadPointD();

		this.beginUpdate();
		try{
			if (sizeMode == ImageViewerSizeMode.NONE){
				// The image point under origin is captured before scaling. Afterwards it is mapped
				// back and the view scrolls by the difference so the point stays under origin.
				// Example: origin (100,100) landing at (250,300) scrolls by (150,200).
				LeadPointD imageOrigin = this.convertPoint(CoordinateType.CONTROL, CoordinateType.IMAGE, origin != null ? origin : new LeadPointD());

				ImageViewerSizeMode modePriorScaling = this.getSizeMode();

				// Any fit or actual-size mode is replaced by NONE before the factor is set.
				if(modePriorScaling == ImageViewerSizeMode.FIT_WIDTH || modePriorScaling == ImageViewerSizeMode.ACTUAL_SIZE || modePriorScaling == ImageViewerSizeMode.FIT || modePriorScaling == ImageViewerSizeMode.FIT_HEIGHT || modePriorScaling == ImageViewerSizeMode.FIT_ALWAYS)
					this.setSizeMode(ImageViewerSizeMode.NONE);

				this.setScaleFactor(scaleFactor);

				LeadPointD controlOrigin = this.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, imageOrigin);

				this.scrollBy(new LeadPoint((int)(controlOrigin.getX() - origin.getX()), (int)(controlOrigin.getY() - origin.getY())));

			} else {
				LeadPointD imageOrigin = this.convertPoint(CoordinateType.CONTROL, CoordinateType.IMAGE, origin != null ? origin : new LeadPointD());

				// For a sized mode: factor first, then mode, then scroll reset to 0,0 before the
				// origin is restored.
				this.setScaleFactor(scaleFactor);
				this.setSizeMode(sizeMode);
				this.setScrollOffset(new LeadPoint(0, 0));

				LeadPointD controlOrigin = this.convertPoint(CoordinateType.IMAGE, CoordinateType.CONTROL, imageOrigin);
				this.scrollBy(new LeadPoint((int)(controlOrigin.getX() - origin.getX()), (int)(controlOrigin.getY() - origin.getY())));
			}

		} finally {
			this.endUpdate();
		}
	}

	/**
	 * Begins updating the contents of the viewer without invalidating the control.
	 */
	public void beginUpdate(){
		this.imageBox.beginUpdate();
	}

	/**
	 * Ends updating the contents of the viewer.
	 */
	public void endUpdate(){
		this.imageBox.endUpdate();
	}

	/**
	 * Determines whether the viewer can update.
	 * @return <b>true</b> if the control should be invalidated; <b>false</b> otherwise
	 */
	public boolean canUpdate(){
		return this.imageBox.canUpdate();
	}

	/**
	 * Returns a value indicating whether the viewer has an image.
	 * @return true if the viewer has an image
	 */
	public boolean hasImage() {
		return this.imageBox.hasImage();
	}

	/**
	 * Invalidates the viewer and causes a paint message to be sent to it,
	 */
	@Override
	public void invalidate() {
		super.invalidate();
	}

    void setImageBitmap(Bitmap image, LeadSizeD realImageSize) {
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		// Same order as the public setImageBitmap: reset, set, update layout, then clamp the
		// scroll.
		this.resetScrollOffsetOnNewImage();

		this.imageBox.setImageBitmap(image, realImageSize);

		this.updateLayout();

		this.panLayout.correctScroll();
	}
	
	/**
	 * Gets the real size of the image.
	 * @return Image size in image coordinates
	 */
	public LeadSizeD getRealImageSize(){
		return this.imageBox.getRealImageSize();
	}

	/**
	 * Returns the name of the control.
	 * @hide
	 * @return Name of the control
	 */
	@Override
	public String toString() {
		return "ImageViewer";
	}

	/**
	 * Adds a listener to be notified when the viewer is drawn.
	 * @param listener Listener to add.
	 */
	public void addImageViewerDrawListener(ImageViewerDrawListener listener){
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		// Duplicates are ignored. Draw and image-draw listeners require BASIC support; scroll,
		// transform, bitmap and working-mode listeners do not.
		if (!this.drawListeners.contains(listener))
			this.drawListeners.add(listener);
	}

	/**
	 * Removes a listener from being notified when the viewer is drawn.
	 * @param listener Listener to remove.
	 */
	public void removeImageViewerDrawListener(ImageViewerDrawListener listener){
		if (this.drawListeners.contains(listener))
			this.drawListeners.remove(listener);
	}

	/**
	 * Add a listener to be notified about scroll changes.
	 * @param listener Listener to add.
	 */
	public void addScrollChangedListener(ScrollChangedListener listener){
		if (!this.scrollChangedListeners.contains(listener))
			this.scrollChangedListeners.add(listener);
	}

	/**
	 * Remove a listener from being notified about scroll changes.
	 * @param listener Listener to remove.
	 */
	public void removeScrollChangedListener(ScrollChangedListener listener){
		if (this.scrollChangedListeners.contains(listener))
			this.scrollChangedListeners.remove(listener);
	}

	/**
	 * Add a listener to be notified about transform changes.
	 * @param listener Listener to add.
	 */
	public void addTransformChangedListener(TransformChangedListener listener){
		if (!this.transformListeners.contains(listener))
			this.transformListeners.add(listener);
	}

	/**
	 * Remove a listener from being notified about transform changes.
	 * @param listener Listener to remove.
	 */
	public void removeTransformChangedListener(TransformChangedListener listener){
		if (this.transformListeners.contains(listener))
			this.transformListeners.remove(listener);
	}

	/**
	 * Adds a listener to be notified when the image is drawn.
	 * @param listener Listener to add.
	 */
	public void addImageDrawListener(ImageDrawListener listener) {
		if(RasterSupport.isLocked(RasterSupportType.BASIC))
			throw new RasterException(RasterExceptionCode.BASIC_NOT_ENABLED);

		if (!this.imageDrawListeners.contains(listener))
			this.imageDrawListeners.add(listener);
	}

	/**
	 * Remove a listener from being notified when the image is drawn.
	 * @param listener Listener to remove.
	 */
	public void removeImageDrawListener(ImageDrawListener listener) {
		if (this.imageDrawListeners.contains(listener))
			this.imageDrawListeners.remove(listener);
	}

	/**
	 * Adds a listener to be notified about image bitmap changes.
	 * @param listener Listener to add.
	 */
	public void addImageBitmapChangedListener(ImageBitmapChangedListener listener){
		if (!this.imageBitmapListeners.contains(listener))
			this.imageBitmapListeners.add(listener);
	}

	/**
	 * Remove a listener from being notified about image bitmap changes.
	 * @param listener Listener to remove.
	 */
	public void removeImageBitmapChangedListener(ImageBitmapChangedListener listener){
		if (this.imageBitmapListeners.contains(listener))
			this.imageBitmapListeners.remove(listener);
	}

	/**
	 * Adds a listener to listen for changes in the 'WorkingInteractiveMode'.
	 * @param listener Listener to add.
	 */
	public void addWorkingInteractiveModeChangedListener(WorkingInteractiveModeChangedListener listener){
		if (!this.workingInteractiveModeListeners.contains(listener))
			this.workingInteractiveModeListeners.add(listener);
	}

	/**
	 * Removes a listener from listening for changes in the 'WorkingInteractiveMode'.
	 * @param listener Listener to remove.
	 *
	 */
	public void removeWorkingInteractiveModeChangedListener(WorkingInteractiveModeChangedListener listener){
		if (this.workingInteractiveModeListeners.contains(listener))
			this.workingInteractiveModeListeners.remove(listener);
	}

	/**
	 * Invoke <b>PreDraw</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onPreDrawViewer(ImageViewerDrawEvent e) {
		// A listener that adds or removes listeners of the same kind during its callback makes the
		// for-each iterator throw ConcurrentModificationException. The same holds for every
		// notification loop below.
		for(ImageViewerDrawListener listener: this.drawListeners)
			listener.preDraw(e);
	}

	/**
	 * Invoke <b>PostDraw</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onPostDrawViewer(ImageViewerDrawEvent e) {
		for(ImageViewerDrawListener listener: this.drawListeners)
			listener.postDraw(e);
	}

	/**
	 * Invoke <b>PreDraw</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onPreDrawImage(ImageViewerDrawEvent e) {
		for(ImageDrawListener listener: this.imageDrawListeners)
			listener.preDraw(e);
	}

	/**
	 * Invoke <b>PostDraw</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onPostDrawImage(ImageViewerDrawEvent e) {
		for(ImageDrawListener listener: this.imageDrawListeners)
			listener.postDraw(e);
	}

	/**
	 * Invoke <b>ScrollChanged</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onScrollChanged(LeadEvent e){
		for(ScrollChangedListener listener: this.scrollChangedListeners)
			listener.onScrollChanged(e);
	}

	/**
	 * Invoke <b>TransformChanged</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	public void onTransformChanged(LeadEvent e){
		for(TransformChangedListener listener: this.transformListeners)
			listener.onTransformChanged(e);
	}

	/**
	 * Invoke <b>ImageBitmapChanged</b> listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	public void onImageBitmapChanged(LeadEvent e){
		ImageViewerInteractiveMode interactive = this.getTouchInteractiveMode();
		// Only the touch mode is restarted, and only when it is started, not in the middle of
		// work, and asking to restart on image change.
		if(interactive != null && interactive.isStarted() && !interactive.isWorking() && interactive.getInternalRestartOnImageChange()){
			interactive.stop(this);
			interactive.start(this);
		}

		for(ImageBitmapChangedListener listener: this.imageBitmapListeners)
			listener.onImageBitmapChanged(e);
	}

	/**
	 * Invoke 'WorkingModeChanged' listeners
	 * @param e Argument of invocation
	 * @hide
	 */
	protected void onWorkingInteractiveModeChanged(LeadEvent e){
		for(WorkingInteractiveModeChangedListener listener: this.workingInteractiveModeListeners)
			listener.onWorkingInteractiveModeChanged(e);
	}

	/**
	 * Invoke property changed listeners
	 * @param propertyName Name of property that is changing.
	 * @param oldValue Old value of property
	 * @param newValue New value of property.
	 * @hide
	 */
	protected void onPropertyChanged(String propertyName, Object oldValue, Object newValue) {
		// PropertyChangeSupport sends nothing when old and new values are equal and non-null.
		this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Adds a listener to be notified about property changed action.
	 * @param listener Listener to add.
	 * @hide
	 */
	public void addPropertyChangedListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a listener from being notified about property changed action.
	 * @param listener Listener to remove.
	 * @hide
	 */
	public void removePropertyChangedListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public ImageViewer(Context context) {
		this(context, null);
	}

	public ImageViewer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// initialize controllers and members
		this.initialize(attrs);
		this.applyAttributes(context, attrs);
	}

	/**
	 * Attaches an interactive mode to begin listening.
	 * @param interactiveMode Interactive mode to attach.
	 */
	private void attachInteractiveMode(ImageViewerInteractiveMode interactiveMode){
		// Listening state is updated from the fields before the mode starts, so the caller must
		// have assigned the field already.
		this.updateInteractiveListening();

		if(interactiveMode != null){
			interactiveMode.start(this);
			interactiveMode.addImageViewerInteractiveModeListener(this.interactiveModeListener);
		}
	}

	/**
	 * Detaches an interactive mode and stops it.
	 * @param interactiveMode Interactive mode to detach.
	 */
	private void detachInteractiveMode(ImageViewerInteractiveMode interactiveMode){
		if(interactiveMode != null){
			// The listener is removed before stopping, so events raised while the mode stops do
			// not reach the viewer.
			interactiveMode.removeImageViewerInteractiveModeListener(this.interactiveModeListener);

			interactiveMode.stop(this);
		}
	}
	
	private void resetScrollOffsetOnNewImage() {
		// True only when every SCROLL_OFFSET bit is set in the options.
		if((getNewImageResetOptions() & ImageViewerNewImageResetOptions.SCROLL_OFFSET.getValue()) == ImageViewerNewImageResetOptions.SCROLL_OFFSET.getValue())
			this.setScrollOffset(new LeadPoint(0, 0));
	}

	/**
	 * Calculates the origin position of the bitmap based on its alignment and scroll values
	 * @return Calculated image origin in control coordinates
	 */
	private LeadPoint computeImageOrigin(){
		int x = 0;
		int y = 0;

		// Alignment offsets apply only when the image is smaller than the viewer on that axis;
		// NEAR and larger images start at 0. Integer division floors: 1001 minus 600, halved,
		// gives 200.
		if (this.imageBox.getMinimumWidth() < this.getWidth() && this.imageHorizontalAlignment != ControlAlignment.NEAR){
			if (this.imageHorizontalAlignment == ControlAlignment.CENTER){
				x = (this.getWidth() - this.imageBox.getMinimumWidth()) / 2;

			} else {
				x = this.getWidth() - this.imageBox.getMinimumWidth();
			}
		}

		if (this.imageBox.getMinimumHeight() < this.getHeight() && this.imageVerticalAlignment != ControlAlignment.NEAR){
			if (this.imageVerticalAlignment == ControlAlignment.CENTER){
				y = (this.getHeight() - this.imageBox.getMinimumHeight()) / 2;

			} else {
				y = this.getHeight() - this.imageBox.getMinimumHeight();
			}
		}

		LeadPoint scrollOffset = this.getScrollOffset();

		x -= scrollOffset.getX();
		y -= scrollOffset.getY();

		return new LeadPoint(x, y);
	}

	/**
	 * Updates the draw gravity parameters of the viewer
	 */
	private void updateGravity(){
		int gravity = 0;

		// An image at least as large as the viewer is pinned to the top-left whatever the
		// alignment, so scroll offsets count from its edge.
		if(this.imageBox.getMinimumHeight() >= this.getHeight()){
			gravity = Gravity.TOP;
		} else {
			switch(this.imageVerticalAlignment){
				case NEAR:

					gravity = Gravity.TOP;
					break;

				case CENTER:

					gravity = Gravity.CENTER_VERTICAL;
					break;

				case FAR:

					gravity = Gravity.BOTTOM;
					break;
			}
		}

		if(this.imageBox.getMinimumWidth() >= this.getWidth()){
			gravity |= Gravity.LEFT;
		} else {
			switch(this.imageHorizontalAlignment){
				case NEAR:

					gravity |= Gravity.LEFT;
					break;

				case CENTER:

					gravity |= Gravity.CENTER_HORIZONTAL;
					break;

				case FAR:

					gravity |= Gravity.RIGHT;
					break;
			}
		}

		this.panLayout.setGravity(gravity);
	}

	/**
	 * Updates the viewer based on its properties
	 */
	private void updateLayout(){
		// update the scroll view
		this.updateGravity();
		this.updateScrollBars();
	}

	/**
	 * Updates the scroll bars based on viewer's properties
	 */
	private void updateScrollBars(){
		// Bars show only in AUTO mode and only when the image is strictly larger than the viewer.
		boolean verticalScrollVisible = this.imageBox.getMinimumHeight() > this.getHeight() && this.scrollMode == ImageViewerScrollMode.AUTO;
		this.verticalScrollView.setVisibility(verticalScrollVisible ? View.VISIBLE : View.INVISIBLE);

		boolean horizontalScrollVisible = this.imageBox.getMinimumWidth() > this.getWidth() && this.scrollMode == ImageViewerScrollMode.AUTO;
		this.horizontalScrollView.setVisibility(horizontalScrollVisible ? View.VISIBLE : View.INVISIBLE);

		// update the content size to match the scroll bars
		this.verticalScrollContent.setMinimumWidth(this.panLayout.getWidth());
		this.verticalScrollContent.setMinimumHeight(this.imageBox.getMinimumHeight());
		this.verticalScrollContent.requestLayout();

		this.horizontalScrollContent.setMinimumWidth(this.imageBox.getMinimumWidth());
		this.horizontalScrollContent.setMinimumHeight(this.panLayout.getHeight());
		this.horizontalScrollContent.requestLayout();
		
		// DISABLED leaves the restrict flags as last set.
		if(this.scrollMode == ImageViewerScrollMode.AUTO){
			this.panLayout.setRestrictScroll(true);
			this.imageBox.setRestrictScroll(true);

		} else if(this.scrollMode == ImageViewerScrollMode.HIDDEN){
			this.panLayout.setRestrictScroll(this.restrictHiddenScrollMode);
			this.imageBox.setRestrictScroll(this.restrictHiddenScrollMode);
		}
	}

	/**
	 * Updates the state of the interactive service based on its listeners
	 */
	private void updateInteractiveListening(){
		// Listening is needed while either mode is set. interactiveService must be non-null here,
		// and every caller checks it first.
		boolean listening = this.touchInteractiveMode != null;

		if(!listening)
			listening = this.pinchInteractiveMode != null;

		if(listening && !this.interactiveService.isListening())
			this.interactiveService.startListening();
		else if(!listening && this.interactiveService.isListening())
			this.interactiveService.stopListening();
	}

	/**
	 * Creates an interactive service for use
	 */
	private void createInteractiveService(){
		this.interactiveService = new InteractiveService(this);
	}

	/**
	 * Gets the center of the image in image coordinates
	 * @return Center of the image, or an empty point if the image size is empty
	 */
	private LeadPointD getImageCenter(){
		LeadSizeD size = this.getImageSize();

		// An empty image size yields (0,0).
		if (!size.isEmpty())
			return new LeadPointD(size.getWidth() / 2, size.getHeight() / 2);

		return new LeadPointD();
	}

	/**
	 * Get a rectangle and create a copy instance 
	 * @param rc Rectangle to copy
	 * @return A copy instance of the original rectangle
	 */
	private LeadRectD copyRect(LeadRectD rc) {
		return LeadRectD.fromLTRB(rc.getLeft(), rc.getTop(), rc.getRight(), rc.getBottom());
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		if(attrs == null)
			return;

		// Attributes are read only from the namespace built from the application's package name.
		String schema = "http://schemas.android.com/apk/res/" + context.getPackageName();

		// use AttributeSet class to read attributes from the XML layout
		int newImageResetOptions = attrs.getAttributeIntValue(schema, "imageviewer_newImageResetOptions", this.getNewImageResetOptions());
		this.setNewImageResetOptions(newImageResetOptions);

		ImageViewerScrollMode scrollMode = ImageViewerScrollMode.forValue(attrs.getAttributeIntValue(schema, "imageviewer_scrollMode", this.getScrollMode().getValue()));
		this.setScrollMode(scrollMode);

		ImageViewerSizeMode sizeMode = ImageViewerSizeMode.forValue(attrs.getAttributeIntValue(schema, "imageviewer_sizeMode", this.getSizeMode().getValue()));
		this.setSizeMode(sizeMode);

		ControlAlignment horizontalAlignment = ControlAlignment.forValue(attrs.getAttributeIntValue(schema, "imageviewer_horizontalAlignment", this.getImageHorizontalAlignment().getValue()));
		this.setImageHorizontalAlignment(horizontalAlignment);

		ControlAlignment verticalAlignment = ControlAlignment.forValue(attrs.getAttributeIntValue(schema, "imageviewer_verticalAlignment", this.getImageVerticalAlignment().getValue()));
		this.setImageVerticalAlignment(verticalAlignment);

		int screenDpiX = attrs.getAttributeIntValue(schema, "imageviewer_screenDpiX", this.getScreenDpiX());
		this.setScreenDpiX(screenDpiX);

		int screenDpiY = attrs.getAttributeIntValue(schema, "imageviewer_screenDpiY", this.getScreenDpiY());
		this.setScreenDpiY(screenDpiY);

		int imageDpiX = attrs.getAttributeIntValue(schema, "imageviewer_imageDpiX", this.getImageDpiX());
		this.setImageDpiX(imageDpiX);

		int imageDpiY = attrs.getAttributeIntValue(schema, "imageviewer_imageDpiY", this.getImageDpiY());
		this.setImageDpiY(imageDpiY);

		float rotateAngle= attrs.getAttributeFloatValue(schema, "imageviewer_rotateAngle", (float)this.getRotateAngle());
		this.setRotateAngle(rotateAngle);

		// A scale factor outside 0.001 to 1000, or an aspect ratio correction of 0 or less, makes
		// the setter throw while the layout is inflated.
		float scaleFactor = attrs.getAttributeFloatValue(schema, "imageviewer_scaleFactor", (float)this.getScaleFactor());
		this.setScaleFactor(scaleFactor);

		float aspectRatioCorrection = attrs.getAttributeFloatValue(schema, "imageviewer_aspectRatioCorrection", (float)this.getAspectRatioCorrection());
		this.setAspectRatioCorrection(aspectRatioCorrection);

		boolean enableOwnerDraw = attrs.getAttributeBooleanValue(schema, "imageviewer_enableOwnerDraw", this.getEnableOwnerDraw());
		// Only called when the XML value differs from the current one, because setEnableOwnerDraw
		// throws while BASIC support is locked; an absent attribute never throws.
		if(enableOwnerDraw != this.getEnableOwnerDraw())
			this.setEnableOwnerDraw(enableOwnerDraw);

		boolean flip = attrs.getAttributeBooleanValue(schema, "imageviewer_flip", this.getFlip());
		this.setFlip(flip);

		boolean reverse = attrs.getAttributeBooleanValue(schema, "imageviewer_reverse", this.getReverse());
		this.setReverse(reverse);

		boolean resizeOnRotate = attrs.getAttributeBooleanValue(schema, "imageviewer_resizeOnRotate", this.getResizeOnRotate());
		this.setResizeOnRotate(resizeOnRotate);

		boolean restrictHiddenScrollMode = attrs.getAttributeBooleanValue(schema, "imageviewer_restrictHiddenScrollMode", this.getRestrictHiddenScrollMode());
		this.setRestrictHiddenScrollMode(restrictHiddenScrollMode);
		
		boolean useDpi = attrs.getAttributeBooleanValue(schema, "imageviewer_useDpi", this.getUseDpi());
		this.setUseDpi(useDpi);
		
		boolean enableDpiCorrection = attrs.getAttributeBooleanValue(schema, "imageviewer_enableDpiCorrection", this.getEnableDpiCorrection());
		this.setEnableDpiCorrection(enableDpiCorrection);

		// read a resource id instead of a bitmap
		int resId = attrs.getAttributeResourceValue(schema, "imageviewer_imageBitmap", -1);
		// The decoded bitmap goes straight to the image box and skips the viewer's setImageBitmap,
		// so no license check, scroll reset, layout update or scroll correction runs here.
		if(resId != -1){
			Bitmap img = BitmapFactory.decodeResource(context.getResources(), resId);
			imageBox.setImageBitmap(img);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Each listener pass is wrapped in save and restoreToCount. Clips or transforms a listener
		// applies, including unbalanced saves it leaves behind, do not reach the children drawn by
		// super.dispatchDraw or the post-draw pass.
		int saveCount = canvas.getSaveCount();
		canvas.save();
		ImageViewerDrawEvent preDrawEvent = new ImageViewerDrawEvent(this, canvas);
		this.onPreDrawViewer(preDrawEvent);
		canvas.restoreToCount(saveCount);

		super.dispatchDraw(canvas);

		int postSaveCount = canvas.getSaveCount();
		canvas.save();
		ImageViewerDrawEvent postDrawEvent = new ImageViewerDrawEvent(this, canvas);
		this.onPostDrawViewer(postDrawEvent);
		canvas.restoreToCount(postSaveCount);
	}
}
