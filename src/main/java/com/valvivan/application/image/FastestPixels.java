package com.valvivan.application.image;

import com.valvivan.application.error.UnexpectedError;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Optimized accessor for {@link BufferedImage} pixels. Images with other types than TYPE_INT_ARGB are accessed through an RGB conversion.
 */
public class FastestPixels {

	/**
	 * Only TYPE_INT_ARGB is accessed directly. Every other type, TYPE_INT_RGB included, goes
	 * through getRGB/setRGB in default ARGB form.
	 */
	public static boolean isRGBConversionRequired(final BufferedImage image) {
		return image.getType() != BufferedImage.TYPE_INT_ARGB;
	}

	public static int readPixel(final BufferedImage image, final int x, final int y) {
		if(isRGBConversionRequired(image)) {
			return image.getRGB(x, y);
		} else {
			final int[] rgbArray = accessPixels(image);
			// Row-major index: in a 10-wide image, pixel (3,2) is 3 + 10*2 = 23. This assumes the
			// backing array starts at (0,0) with rows exactly width long.
			final int pixelIndex = x + (image.getWidth() * y);
			return rgbArray[pixelIndex];
		}
	}

	public static void writePixel(final BufferedImage image, final int x, final int y, final int rgb) {
		if(isRGBConversionRequired(image)) {
			image.setRGB(x, y, rgb);
		} else {
			final int[] rgbArray = accessPixels(image);
			final int pixelIndex = x + (image.getWidth() * y);
			// This writes straight into the backing array, so the image changes immediately.
			rgbArray[pixelIndex] = rgb;
		}
	}

	public static int[] readPixels(final BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final boolean rgbConversionRequired = isRGBConversionRequired(image);
		if(rgbConversionRequired) {
			return image.getRGB(0, 0, width, height, null, 0, width);
		} else {
			final int[] rgbArray = accessPixels(image);
			// The result is a copy so callers can modify it without touching the image; the
			// conversion path already returns a fresh array.
			final int[] result = new int[rgbArray.length];
			System.arraycopy(rgbArray, 0, result, 0, rgbArray.length);
			return result;
		}
	}

	public static void writePixels(final int[] pixels, final BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final boolean dstRGBConversionRequired = isRGBConversionRequired(image);
		if(dstRGBConversionRequired) {
			image.setRGB(0, 0, width, height, pixels, 0, width);
		} else {
			final int[] rgbArray = accessPixels(image);
			// pixels.length entries are copied; an array longer than width*height makes arraycopy
			// throw.
			System.arraycopy(pixels, 0, rgbArray, 0, pixels.length);
		}
	}

	/**
	 * Gives direct access to the pixel array of a TYPE_INT_ARGB image.
	 * 
	 * @param image
	 *            The image.
	 * @return The backing pixel array of the image.
	 * @throws UnexpectedError
	 *             If the image requires an RGB conversion.
	 */
	public static int[] accessPixels(final BufferedImage image) {
		if(isRGBConversionRequired(image)) {
			throw new UnexpectedError();
		} else {
			final WritableRaster maskRaster = image.getRaster();
			// The cast holds because a TYPE_INT_ARGB raster is backed by DataBufferInt. The
			// returned array is live, not a copy.
			return ((DataBufferInt) maskRaster.getDataBuffer()).getData();
		}
	}

	public static void scan(final BufferedImage srcImage, final ScanFilter filter) {

		final int width = srcImage.getWidth();
		final int height = srcImage.getHeight();

		final List<Point> scan = new ArrayList<>();
		// Points are listed column by column (x outer), and filters see them in that order. One
		// Point is allocated per pixel.
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}

		scan(srcImage, filter, scan);
	}

	public static void scan(final BufferedImage srcImage, final ScanFilter filter, final Iterable<Point> scan) {

		// Retrieve the source pixels
		final int width = srcImage.getWidth();
		final int[] srcPixels;
		if(isRGBConversionRequired(srcImage)) {
			srcPixels = readPixels(srcImage);
		} else {
			// For ARGB sources the filter receives the live backing array, so writing to srcPixels
			// alters the image. Other types give it a copy.
			srcPixels = accessPixels(srcImage);
		}

		/*
		 * Filtering stage: invoke the filter on each scanned pixel.
		 */
		for(final Point p : scan) {
			// Points must lie inside the image; an index past the array throws.
			final int pixelIndex = (p.y * width) + p.x;
			filter.handle(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}
	}

	/**
	 * Writes to the destination image the pixels computed by the filter from the source image, for every pixel.
	 */
	public static void transfer(final BufferedImage srcImage, final BufferedImage dstImage, final TransferFilter filter) {

		// The destination size drives the scan. The source is indexed with the destination width,
		// so both images must have the same dimensions.
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();

		final List<Point> scan = new ArrayList<>();
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}

		transfer(srcImage, dstImage, filter, scan);
	}

	/**
	 * Writes to the destination image the pixels computed by the filter from the source image, for the scanned points. The other destination pixels are set to 0.
	 */
	public static void transfer(final BufferedImage srcImage, final BufferedImage dstImage, final TransferFilter filter, final Iterable<Point> scan) {

		// Allocate space for source and destination pixels
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		// A fresh array is all zeros, so unscanned pixels end up 0, which is transparent black in
		// ARGB.
		final int[] dstPixels = new int[width * height];
		final int[] srcPixels;
		if(isRGBConversionRequired(srcImage)) {
			srcPixels = readPixels(srcImage);
		} else {
			srcPixels = accessPixels(srcImage);
		}

		/*
		 * Filtering stage: compute the scanned pixels, the other ones remain 0.
		 */
		for(final Point p : scan) {
			final int pixelIndex = (p.y * width) + p.x;
			// Results go to dstPixels, so a filter reading srcPixels sees original values
			// throughout, even when source and destination are the same image.
			dstPixels[pixelIndex] = filter.get(p.x, p.y, srcPixels[pixelIndex], srcPixels);
		}

		// Write [modified] array to destination
		writePixels(dstPixels, dstImage);
	}

	public static void compose(final BufferedImage srcImage1, final BufferedImage srcImage2, final BufferedImage dstImage, final ComposeFilter filter) {
		// The two-element array matches toComposeNFilter, which reads only indexes 0 and 1.
		compose(new BufferedImage[] { srcImage1, srcImage2 }, dstImage, toComposeNFilter(filter));
	}

	public static void compose(final BufferedImage srcImage1, final BufferedImage srcImage2, final BufferedImage dstImage, final ComposeFilter filter, final Iterable<Point> scan) {
		compose(new BufferedImage[] { srcImage1, srcImage2 }, dstImage, toComposeNFilter(filter), scan);
	}

	public static void compose(final BufferedImage[] srcImages, final BufferedImage dstImage, final ComposeNFilter filter) {

		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();

		final List<Point> scan = new ArrayList<>();
		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				scan.add(new Point(x, y));
			}
		}

		compose(srcImages, dstImage, filter, scan);
	}

	public static void compose(final BufferedImage[] srcImages, final BufferedImage dstImage, final ComposeNFilter filter, final Iterable<Point> scan) {

		// Allocate space for source and destination pixels
		final int width = dstImage.getWidth();
		final int height = dstImage.getHeight();
		// Every source is indexed with the destination width, so all sources must share the
		// destination's dimensions.
		final int[][] allSrcPixels = new int[srcImages.length][];
		for(int i = 0; i < srcImages.length; ++i) {
			if(isRGBConversionRequired(srcImages[i])) {
				allSrcPixels[i] = readPixels(srcImages[i]);
			} else {
				allSrcPixels[i] = accessPixels(srcImages[i]);
			}
		}
		final int[] dstPixels = new int[width * height];

		/*
		 * Filtering stage: iterate over pixels and compose with the filter.
		 */
		for(final Point p : scan) {
			final int pixelIndex = (p.y * width) + p.x;
			// A new array is allocated for each point, so filters may keep or modify it.
			final int[] currentSrcPixels = new int[srcImages.length];
			for(int i = 0; i < srcImages.length; ++i) {
				currentSrcPixels[i] = allSrcPixels[i][pixelIndex];
			}
			dstPixels[pixelIndex] = filter.get(p.x, p.y, currentSrcPixels, allSrcPixels);
		}

		// Write [modified] array to destination
		writePixels(dstPixels, dstImage);
	}

	public static ComposeNFilter toComposeNFilter(final ComposeFilter filter) {
		return new ComposeNFilter() {

			@Override
			public int get(final int x, final int y, final int[] currentSrcPixels, final int[][] allSrcPixels) {
				// This assumes at least two sources; any beyond the second are ignored.
				return filter.get(x, y, currentSrcPixels[0], currentSrcPixels[1], allSrcPixels[0], allSrcPixels[1]);
			}
		};
	}

	public static interface ScanFilter {

		/**
		 * Handle a scanned pixel.
		 * 
		 * @param x
		 *            Pixel x-coordinate.
		 * @param y
		 *            Pixel y-coordinate.
		 * @param rgb
		 *            Retrieved source RGB. If source image is indexed, the IndexColorModel is used to dereference it.
		 */
		void handle(int x, int y, int rgb, int[] srcPixels);
	}

	public static interface TransferFilter {

		/**
		 * Transfer function that returns an output pixel from an input pixel. Implementations must take care of any color model in use.
		 * 
		 * @param x
		 *            Pixel x-coordinate.
		 * @param y
		 *            Pixel y-coordinate.
		 * @param rgb
		 *            Retrieved source RGB. If source image is indexed, the IndexColorModel is used to dereference it.
		 * @return New RGB.
		 */
		int get(int x, int y, int rgb, int[] srcPixels);
	}

	public static interface ComposeFilter {

		/**
		 * Transfer function that returns an output pixel from two input pixels. Implementations must take care of any color model in use.
		 * 
		 * @param x
		 *            Pixel x-coordinate.
		 * @param y
		 *            Pixel y-coordinate.
		 * @param rgb1
		 *            First retrieved source RGB. If source image is indexed, the IndexColorModel is used to dereference it.
		 * @param rgb2
		 *            Second retrieved source RGB. If source image is indexed, the IndexColorModel is used to dereference it.
		 * @return New RGB.
		 */
		int get(int x, int y, int rgb1, int rgb2, int[] srcPixels1, int[] srcPixels2);
	}

	public static interface ComposeNFilter {

		/**
		 * Transfer function that returns an output pixel from several input pixels. Implementations must take care of any color model in use.
		 * 
		 * @param x
		 *            Pixel x-coordinate.
		 * @param y
		 *            Pixel y-coordinate.
		 * @param currentSrcPixels
		 *            Retrieved RGB of each source image at this point. If a source image is indexed, the IndexColorModel is used to dereference it.
		 * @param allSrcPixels
		 *            Pixels of each source image.
		 * @return New RGB.
		 */
		int get(int x, int y, int[] currentSrcPixels, int[][] allSrcPixels);
	}

}
