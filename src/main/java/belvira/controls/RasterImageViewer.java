/*
 * Shows a RasterImage in the base ImageViewer by converting it to an Android Bitmap, and wraps
 * bitmaps handed in directly back into a RasterImage, so the image field and the displayed bitmap
 * stay in step. Both setImage and setImageBitmap release the current image first, which
 * unsubscribes its listeners and disposes it when AutoFreeImages is on. A change listener
 * re-renders the bitmap whenever the held image changes, and a load-completed listener delays
 * showing an image that is still loading. The image resolution sets the viewer DPI, falling back
 * to 96 when a resolution is zero.
 */
package belvira.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import java.util.ArrayList;

import belvira.AsyncCompletedEvent;
import belvira.AsyncLoadCompletedListener;
import belvira.LeadEvent;
import belvira.LeadSizeD;
import belvira.RasterException;
import belvira.RasterImage;
import belvira.RasterImageChangedEvent;
import belvira.RasterImageChangedFlags;
import belvira.RasterImageChangedListener;
import belvira.RasterPaintSizeMode;
import belvira.converters.ConvertFromImageData;
import belvira.converters.ConvertFromImageOptions;
import belvira.converters.ConvertToImageData;
import belvira.converters.ConvertToImageOptions;
import belvira.converters.RasterImageConverter;

public class RasterImageViewer extends ImageViewer {

    /**
     * Client subscribers notified by onImageChanged; addImageChangedListener keeps duplicates out
     * of this list.
     */
    private ArrayList<ImageChangedListener> imageChangedListeners;
    /**
     * A single instance, so that releaseImage can later remove the very object that was added.
     */
    private RasterImageChangedListener      imageChangedListener;
    private AsyncLoadCompletedListener      loadCompletedListener;
    private RasterImage                     image;
    private ConvertToImageData              convertToImageData;
    private ConvertFromImageData            convertFromImageData;
    private int                             convertToImageOptions;
    private final String                    convertToImageOptionsPropertyName = "ConvertToImageOptions";

    private final String                    maximumHeightPropertyName = "MaximumImageConversionHeight";

    private final String autoFreeImagesPropertyName = "AutoFreeImages";
    private boolean            autoFreeImages;
    private final int          defaultDpiX             = 96;

    private int                              convertFromImageOptions;
    private final  String                    convertFromImageOptionsPropertyName = "ConvertFromImageOptions";
    private final  int                       defaultDpiY = 96;
    private final String         maximumWidthPropertyName = "MaximumImageConversionWidth";

    /**
     * Subscribes to changes on the new image, then renders it. With the LINK_IMAGE bit set,
     * conversion takes the raw option flags; otherwise it uses convertToImageData with its size
     * limits and size mode. A null or disposed image shows no bitmap at default DPI. On any
     * failure the view is emptied, DPI goes back to 96, and the error is rethrown as a
     * RasterException.
     */
    private void displayImage(RasterImage displayImage) {
        if (displayImage != null && !displayImage.isDisposed())
            displayImage.addChangedListener(imageChangedListener);
        try {
            image = displayImage;

            Bitmap bitmap = null;
            LeadSizeD originalImageSize = null;
            
            int dpiX = defaultDpiX;
            int dpiY = defaultDpiY;

            if (image != null && !image.isDisposed()) {
                // Bit test: this is true whenever the LINK_IMAGE bit is set, whatever other flags
                // come with it.
                if ((convertToImageOptions & ConvertToImageOptions.LINK_IMAGE.getValue()) == ConvertToImageOptions.LINK_IMAGE.getValue())
                    bitmap = RasterImageConverter.convertToBitmap(image, convertToImageOptions);
                else
                    bitmap = RasterImageConverter.convertToBitmap(image, convertToImageData);

                originalImageSize = new LeadSizeD(image.getImageWidth(), image.getImageHeight());
                
                int imageXResolution = image.getXResolution();
                int imageYResolution = image.getYResolution();
                // Zero means the image carries no resolution; e.g. 300 stays 300, while 0 becomes
                // 96.
                dpiX = (imageXResolution != 0) ? imageXResolution : defaultDpiX;
                dpiY = (imageYResolution != 0) ? imageYResolution : defaultDpiY;
            }

            super.setImageBitmap(bitmap, originalImageSize);

            setImageDpiX(dpiX);
            setImageDpiY(dpiY);
        } catch (Throwable th) {
            image = null;
            super.setImageBitmap(null);

            setImageDpiX(defaultDpiX);
            setImageDpiY(defaultDpiY);

            throw RasterException.fromThrowable(th);
        }
    }

    /**
     * Re-renders the displayed bitmap after the held image reports a change; an event with no
     * flags does nothing.
     */
    private void onRasterImageChanged(RasterImageChangedEvent e) {
        int flags = e.getFlags();
        if (flags == RasterImageChangedFlags.NONE)
            return;

        int newImageResetOptions = getNewImageResetOptions();
        try {
            // Turns off the viewer's new-image reset options while the bitmap is swapped, so an
            // in-place change is not handled as a new image. The finally block restores the saved
            // value even if conversion throws.
            setNewImageResetOptions(ImageViewerNewImageResetOptions.NONE.getValue());

            if (image != null && !image.isDisposed()) {
                super.setImageBitmap(null);

                Bitmap bitmap = null;
                if ((convertToImageOptions & ConvertToImageOptions.LINK_IMAGE.getValue()) == ConvertToImageOptions.LINK_IMAGE.getValue()) {
                    // In linked mode, a change without the PAGE flag reuses the bitmap linked to
                    // the image, while a page change needs a fresh conversion.
                    if ((flags & RasterImageChangedFlags.PAGE) != RasterImageChangedFlags.PAGE)
                        bitmap = RasterImageConverter.getLinkedImage(image);
                    else
                        bitmap = RasterImageConverter.convertToBitmap(image, convertToImageOptions);
                } else
                    bitmap = RasterImageConverter.convertToBitmap(image, convertToImageData);

                LeadSizeD originalImageSize = new LeadSizeD(image.getImageWidth(), image.getImageHeight());

                super.setImageBitmap(bitmap, originalImageSize);

                int imageXResolution = image.getXResolution();
                int imageYResolution = image.getYResolution();

                setImageDpiX((imageXResolution != 0) ? imageXResolution : defaultDpiX);
                setImageDpiY((imageYResolution != 0) ? imageYResolution : defaultDpiY);
            } else {
                super.setImageBitmap(null);

                setImageDpiX(defaultDpiX);
                setImageDpiY(defaultDpiY);
            }
        } finally {
            setNewImageResetOptions(newImageResetOptions);
        }
    }

    /**
     * Detaches both listeners from the current image and disposes it only when AutoFreeImages is
     * on. A null or already disposed image is skipped, and the field is cleared in every case.
     */
    private void releaseImage() {
        if (image != null && !image.isDisposed()) {
            image.removeChangedListener(imageChangedListener);
            image.removeLoadCompletedListener(loadCompletedListener);
            if (getAutoFreeImages())
                image.dispose();
        }
        image = null;
    }

    /**
     * A listener already in the list is ignored, so each one is notified once per event.
     */
    public void addImageChangedListener(ImageChangedListener listener) {
        if (!imageChangedListeners.contains(listener))
            imageChangedListeners.add(listener);
    }

    /**
     * Fires a property change only when the value really changes, passing the previous value
     * captured before assignment.
     */
    public void setAutoFreeImages(boolean value) {
        if (autoFreeImages != value) {
            boolean oldValue = autoFreeImages;
            autoFreeImages = value;
            onPropertyChanged(autoFreeImagesPropertyName, oldValue, value);
        }
    }

    public int getConvertFromImageOptions() {
        return convertFromImageOptions;
    }

    /**
     * After notifying, pushes the new flags into convertFromImageData; only later bitmap-to-image
     * conversions see them.
     */
    public void setConvertFromImageOptions(int value) {
        if (convertFromImageOptions != value) {
            int oldValue = convertFromImageOptions;
            convertFromImageOptions = value;
            super.onPropertyChanged(convertFromImageOptionsPropertyName, oldValue, value);
            convertFromImageData.setOptions(convertFromImageOptions);
        }
    }

    public int getConvertToImageOptions() {
        return convertToImageOptions;
    }

    /**
     * The current bitmap is not re-rendered here; the new flags take effect at the next
     * conversion.
     */
    public void setConvertToImageOptions(int value) {
        if (convertToImageOptions != value) {
            int oldValue = convertToImageOptions;
            convertToImageOptions = value;
            super.onPropertyChanged(convertToImageOptionsPropertyName, oldValue, value);
            convertToImageData.setOptions(convertToImageOptions);
        }
    }

    public RasterImage getImage() {
        return image;
    }

    /**
     * Passing the image already held does nothing. Otherwise the old image is released, which may
     * dispose it. The new one is shown now, or once loading completes if it is still loading; null
     * or a disposed image clears the view. Client listeners are told in each of these cases.
     */
    public void setImage(RasterImage value) {
        if (image == value)
            return;

        releaseImage();

        if (value != null && !value.isDisposed()) {
            if (value.isLoading()) {
                // displayed by loadCompletedListener once loading completes
                image = value;
                value.addLoadCompletedListener(loadCompletedListener);
            } else
                displayImage(value);
        } else
            displayImage(null);

        onImageChanged(LeadEvent.getEmpty(this));
    }

    public int getMaximumImageConversionHeight() {
        return convertToImageData.getMaximumHeight();
    }

    /**
     * Notifies with the old and new limit before storing it. The limit applies to later
     * conversions and starts at 1500, set by initialize.
     */
    public void setMaximumImageConversionHeight(int value) {
        int maximumHeight = convertToImageData.getMaximumHeight();
        if (maximumHeight != value) {
            super.onPropertyChanged(maximumHeightPropertyName, maximumHeight, value);
            convertToImageData.setMaximumHeight(value);
        }
    }

    public int getMaximumImageConversionWidth() {
        return convertToImageData.getMaximumWidth();
    }

    /**
     * Same pattern as the height limit, applied to width.
     */
    public void setMaximumImageConversionWidth(int value) {
        int maximumWidth = convertToImageData.getMaximumWidth();
        if (maximumWidth != value) {
            super.onPropertyChanged(maximumWidthPropertyName, maximumWidth, value);
            convertToImageData.setMaximumWidth(value);
        }
    }

    /**
     * Sets defaults and builds both listeners. Every constructor calls this right after the base
     * constructor, and the listeners must exist before any image is displayed.
     */
    private void initialize() {
        autoFreeImages = true;

        convertFromImageOptions = ConvertFromImageOptions.NONE.getValue();

        convertToImageOptions = ConvertToImageOptions.NONE.getValue();

        convertFromImageData = new ConvertFromImageData();
        convertFromImageData.setOptions(convertFromImageOptions);

        convertToImageData = new ConvertToImageData();

        // Converted bitmaps are capped at 1500 by 1500 pixels and sized with FIT mode, without
        // resampling.
        convertToImageData.setMaximumHeight(1500);
        convertToImageData.setMaximumWidth(1500);

        convertToImageData.setResample(false);
        convertToImageData.setSizeMode(RasterPaintSizeMode.FIT);

        convertToImageData.setOptions(convertToImageOptions);

        imageChangedListeners = new ArrayList<>();

        imageChangedListener = new RasterImageChangedListener() {
            @Override
            public void onImageChangedAlert(RasterImageChangedEvent e) {
                onRasterImageChanged(e);
            }
        };
        loadCompletedListener = new AsyncLoadCompletedListener() {
            @Override
            public void onAsyncLoadCompleted(AsyncCompletedEvent e) {
                // Detaches itself first so the load is handled once, then displays whatever image
                // the field holds. Because releaseImage removes this listener, an image replaced
                // while still loading is not displayed.
                image.removeLoadCompletedListener(loadCompletedListener);
                displayImage(image);
            }
        };

        // Any bitmap the base view already holds is wrapped into a RasterImage, so the image field
        // matches what is shown.
        Bitmap bitmap = getImageBitmap();
        if (bitmap != null) {
            image = RasterImageConverter.convertFromBitmap(bitmap, convertFromImageData);
            image.addChangedListener(imageChangedListener);
        }
    }

    public RasterImageViewer(Context context) {
        super(context);
        initialize();
    }

    public RasterImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RasterImageViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public boolean getAutoFreeImages() {
        return autoFreeImages;
    }

    /**
     * Calls client listeners in the order they were added.
     */
    public void onImageChanged(LeadEvent e) {
        for (ImageChangedListener listener : imageChangedListeners)
            listener.onImageChanged(e);
    }

    public void removeImageChangedListener(ImageChangedListener listener) {
        if (imageChangedListeners.contains(listener))
            imageChangedListeners.remove(listener);
    }

    /**
     * Overrides the base setter so a bitmap set directly also becomes the held RasterImage. The
     * base view shows the bitmap before conversion. If conversion fails, the view is emptied, the
     * field is cleared and a RasterException is thrown. DPI is applied in the finally block and
     * stays 96 when the bitmap is null or recycled, or when conversion fails before the resolution
     * is read.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        releaseImage();

        int dpiX = defaultDpiX;
        int dpiY = defaultDpiY;

        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                super.setImageBitmap(bitmap);

                image = RasterImageConverter.convertFromBitmap(bitmap, convertFromImageData);
                image.addChangedListener(imageChangedListener);

                int imageXResolution = image.getXResolution();
                int imageYResolution = image.getYResolution();

                dpiX = (imageXResolution != 0) ? imageXResolution : defaultDpiX;
                dpiY = (imageYResolution != 0) ? imageYResolution : defaultDpiY;
            } else {
                super.setImageBitmap(null);
            }
        } catch (Throwable th) {
            image = null;
            super.setImageBitmap(null);
            throw RasterException.fromThrowable(th);
        } finally {
            setImageDpiX(dpiX);
            setImageDpiY(dpiY);
        }
    }

    /**
     * Rebuilds the held RasterImage from the bitmap currently shown. With no usable bitmap, the
     * image is released and DPI returns to 96.
     */
    public void updateImageFromBitmap() {
        Bitmap bitmap = getImageBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            // Equality rather than a bit test, so LINK_IMAGE combined with other flags takes the
            // release-and-resubscribe path. Exactly LINK_IMAGE replaces the field without
            // releasing the old image, adding the change listener or updating DPI.
            if (convertFromImageOptions == ConvertFromImageOptions.LINK_IMAGE.getValue())
                image = RasterImageConverter.convertFromBitmap(bitmap, convertFromImageData);
            else {
                releaseImage();

                image = RasterImageConverter.convertFromBitmap(bitmap, convertFromImageData);
                image.addChangedListener(imageChangedListener);

                int imageXResolution = image.getXResolution();
                int imageYResolution = image.getYResolution();

                setImageDpiX((imageXResolution != 0) ? imageXResolution : defaultDpiX);
                setImageDpiY((imageYResolution != 0) ? imageYResolution : defaultDpiY);
            }
        } else {
            releaseImage();

            setImageDpiX(defaultDpiX);
            setImageDpiY(defaultDpiY);
        }
    }

    @Override
    public String toString() {
        // A fixed name, independent of the current image.
        return "RasterImageViewer";
    }
}
