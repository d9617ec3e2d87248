/*
 * Stand-in for the maker's core library (belvira.converters), which cannot be had here: only the
 * members that belvira.controls calls, written from those callers.
 */
package belvira.converters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import belvira.RasterImage;
import belvira.RasterPaintSizeMode;

public final class RasterImageConverter {
	private RasterImageConverter() {
	}

	/**
	 * A new bitmap of the image no larger than the data's maximum width and height. FIT keeps the
	 * aspect ratio; without resampling the pixels are drawn unfiltered.
	 */
	public static Bitmap convertToBitmap(RasterImage image, ConvertToImageData data) {
		Bitmap source = image.getPixels();
		int width = source.getWidth();
		int height = source.getHeight();
		double scaleX = Math.min(1.0, (double) data.getMaximumWidth() / width);
		double scaleY = Math.min(1.0, (double) data.getMaximumHeight() / height);
		if (data.getSizeMode() == RasterPaintSizeMode.FIT)
			scaleX = scaleY = Math.min(scaleX, scaleY);

		Bitmap result = Bitmap.createBitmap((int) Math.round(width * scaleX), (int) Math.round(height * scaleY), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(data.getResample() ? Paint.FILTER_BITMAP_FLAG : 0);
		new Canvas(result).drawBitmap(source, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
		return result;
	}

	/**
	 * A full-size bitmap of the image. With LINK_IMAGE the image is linked to it, so that it holds
	 * the image's pixels from then on and getLinkedImage returns it.
	 */
	public static Bitmap convertToBitmap(RasterImage image, int options) {
		Bitmap result = image.getPixels().copy(Bitmap.Config.ARGB_8888, true);
		if ((options & ConvertToImageOptions.LINK_IMAGE.getValue()) != 0)
			image.link(result);
		return result;
	}

	/** The bitmap linked to the image, or null when there is none. */
	public static Bitmap getLinkedImage(RasterImage image) {
		return image.getLinkedBitmap();
	}

	/**
	 * A RasterImage of the bitmap's pixels, its resolution the bitmap's density (0 when it has
	 * none). With LINK_IMAGE the image is linked to the bitmap itself.
	 */
	public static RasterImage convertFromBitmap(Bitmap bitmap, ConvertFromImageData data) {
		int resolution = bitmap.getDensity();
		if ((data.getOptions() & ConvertFromImageOptions.LINK_IMAGE.getValue()) != 0)
			return new RasterImage(bitmap, true, resolution, resolution);
		return new RasterImage(bitmap.copy(Bitmap.Config.ARGB_8888, true), false, resolution, resolution);
	}
}
