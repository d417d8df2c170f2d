package org.dalmevex.dicompasscamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * Decoding of image files, whole or downsampled.
 */
public class BitmapUtil {

	/**
	 * {width, height} of the image, read without decoding the pixels; -1 each when it cannot be read.
	 */
	public static int[] readImageDimensions(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is parsed, so outWidth and outHeight are filled in without allocating a
		// bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return new int[]{opts.outWidth, opts.outHeight};
	}

	/**
	 * Null when the file cannot be decoded.
	 */
	public static Bitmap loadBitmap(File file, BitmapFactory.Options opts) {
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * The image at full resolution.
	 */
	public static Bitmap loadBitmap(File file) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null)
			throw new IOException("Unable to decode " + file);
		return bitmap;
	}

	/**
	 * The image scaled to the given height, the width keeping the aspect ratio; null when it cannot
	 * be decoded.
	 */
	public static Bitmap loadBitmap(File file, int height) {
		// Sampled on the height alone, so the decoded image is never shorter than the requested
		// height before the exact scaling below.
		Bitmap bitmap = loadSampled(file, readImageDimensions(file)[1], height);
		// e.g. a decoded 1200x900 image at height 300 gets width round(1200 * 300 / 900) = 400;
		// max keeps a very tall image at least 1 pixel wide.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight())), height, true);
	}

	/**
	 * The image downsampled by a power of two while its longer side stays at least the screen's
	 * longer side.
	 */
	public static Bitmap loadScreenSizeBitmap(File file, Context context) {
		int[] dim = readImageDimensions(file);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return loadSampled(file, Math.max(dim[0], dim[1]), Math.max(dm.widthPixels, dm.heightPixels));
	}

	// Decodes with the largest power-of-two sample size that keeps size at least target.
	private static Bitmap loadSampled(File file, int size, int target) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// e.g. size 4000, target 1080: 4000 / 2 = 2000 passes, 4000 / 4 = 1000 fails, so the
		// sample size is 2. A size under twice the target, or -1 bounds, leaves 1.
		while (size / (opts.inSampleSize * 2) >= target)
			opts.inSampleSize *= 2;
		return loadBitmap(file, opts);
	}
}
