/*
 * Runs a filter one pixel at a time. process calls onImageProcessingStart, then transfers each
 * point of getScan from the source into a new image of the same size with FastestPixels.transfer,
 * computing each colour with getNewPixelColor. It then wraps the new image in a context and passes
 * that to onImageProcessingEnd. By default a colour is assembled from four per-component values
 * supplied by the subclass.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.image.FastestPixels;
import com.valvivan.application.util.ImageUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPixelFilter extends AbstractFilter {
	
	protected abstract int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition, Color pixelColor);
	
	@Override
	protected final FilteringContext doExecute(FilteringContext inputContext) {
		return process(inputContext);
	}
	
	protected final FilteringContext process(FilteringContext inputContext) {
		final BufferedImage srcImage = inputContext.getImage();
		onImageProcessingStart(inputContext);
		final BufferedImage dstImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), ImageUtils.getAdaptedBufferedImageType());
		FastestPixels.transfer(srcImage, dstImage, new FastestPixels.TransferFilter() {
			@Override
			public int get(int x, int y, int pixelColor, int[] previousData) {
				final Point pixelPosition = new Point(x, y);
				// The true flag keeps the alpha byte of the packed pixel.
				final Color srcPixelColor = new Color(pixelColor, true);
				final Color newPixelColor = getNewPixelColor(srcImage, pixelPosition, srcPixelColor);
				return newPixelColor.getRGB();
			}
		}, getScan(inputContext));
		final FilteringContext result = inputContext.withImage(dstImage);
		onImageProcessingEnd(result);
		return result;
	}

	/**
	 * Lists points column by column, with x outer and y inner: a 2x2 image gives (0,0), (0,1),
	 * (1,0), (1,1).
	 */
	protected Iterable<Point> getScan(FilteringContext inputContext) {
		final int width = inputContext.getImage().getWidth();
		final int height = inputContext.getImage().getHeight();
		final List<Point> scan = new ArrayList<>();
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				scan.add(new Point(x, y));
			}
		}
		return scan;
	}

	protected void onImageProcessingStart(FilteringContext inputContext) {
	}

	protected void onImageProcessingEnd(FilteringContext outputContext) {
	}
	
	protected Color getNewPixelColor(final BufferedImage srcImage, final Point pixelPosition, final Color pixelColor) {
		int destRed = getNewPixelColorComponentValue('r', srcImage, pixelPosition, pixelColor);
		int destGreen = getNewPixelColorComponentValue('g', srcImage, pixelPosition, pixelColor);
		int destBlue = getNewPixelColorComponentValue('b', srcImage, pixelPosition, pixelColor);
		int destAlpha = getNewPixelColorComponentValue('a', srcImage, pixelPosition, pixelColor);
		// Each component is clamped to 0..255 before the Color is built, so a subclass may return
		// out-of-range values; for example, 300 becomes 255.
		destRed = Math.min(0xFF, Math.max(0, destRed));
		destGreen = Math.min(0xFF, Math.max(0, destGreen));
		destBlue = Math.min(0xFF, Math.max(0, destBlue));
		destAlpha = Math.min(0xFF, Math.max(0, destAlpha));
		return new Color(destRed, destGreen, destBlue, destAlpha);
	}

	/**
	 * Null by default, meaning there is no cache key.
	 */
	protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		return null;
	}
	
}
