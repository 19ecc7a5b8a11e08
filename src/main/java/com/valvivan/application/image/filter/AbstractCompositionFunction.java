/*
 * Blends two images of equal size pixel by pixel into a new image. execute walks both with
 * FastestPixels.compose, and for each pixel pair it builds a colour from four per-component values
 * returned by the subclass, each clamped to 0..255. A subclass may return a non-null key from
 * getOptimizationCacheKey so that pixels sharing a key reuse one computed colour.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.image.FastestPixels;
import com.valvivan.application.util.ImageUtils;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

public abstract class AbstractCompositionFunction {
	
	/**
	 * Lives as long as the function instance and is not cleared in this class, so a key must fully
	 * determine the resulting colour across every later call to execute.
	 */
	private OptimizationCache optimizationCache = new OptimizationCache();
	
	protected abstract int getNewPixelColorComponentValue(BufferedImage oldImage, BufferedImage newImage, char colorComponent, Point pixelPosition, Color oldPixelColor, Color newPixelColor);

	public BufferedImage execute(final BufferedImage oldImage, final BufferedImage newImage) {
		// Sizes that differ, for example 640x480 against 320x240, are rejected with a
		// StandardError before any image is allocated.
		if (!ImageUtils.getSize(oldImage).equals(ImageUtils.getSize(newImage))) {
			throw new StandardError("Image composition error: Cannot apply an image composition with a resizing filter. Use a '" + ResetComposition.class.getSimpleName() + "' filter before the resizing filter. ");
		}
		final int w = newImage.getWidth();
		final int h = newImage.getHeight();
		final BufferedImage dstImage = new BufferedImage(w, h, ImageUtils.getAdaptedBufferedImageType());
		FastestPixels.compose(oldImage, newImage, dstImage, new FastestPixels.ComposeFilter() {
			@Override
			public int get(int x, int y, int rgb1, int rgb2, int[] previousData, int[] nextData) {
				final Point pixelPosition = new Point(x, y);
				final Color oldPixelColor = new Color(rgb1, true);
				final Color newPixelColor = new Color(rgb2, true);
				Color destColor;
				final Object optimizationKey = getOptimizationCacheKey(oldImage, newImage, pixelPosition, oldPixelColor, newPixelColor);
				if (optimizationKey != null) {
					destColor = optimizationCache.get(optimizationKey);
					if (destColor == null) {
						destColor = getNewPixelColor(oldImage, newImage, pixelPosition, oldPixelColor, newPixelColor);
						optimizationCache.put(optimizationKey, destColor);
					}
				} else {
					destColor = getNewPixelColor(oldImage, newImage, pixelPosition, oldPixelColor, newPixelColor);
				}
				return destColor.getRGB();
			}
		});
		return dstImage;
	}

	protected Color getNewPixelColor(final BufferedImage oldImage, final BufferedImage newImage, final Point pixelPosition, final Color oldPixelColor, final Color newPixelColor) {
		int destR = getNewPixelColorComponentValue(oldImage, newImage, 'r', pixelPosition, oldPixelColor, newPixelColor);
		int destG = getNewPixelColorComponentValue(oldImage, newImage, 'g', pixelPosition, oldPixelColor, newPixelColor);
		int destB = getNewPixelColorComponentValue(oldImage, newImage, 'b', pixelPosition, oldPixelColor, newPixelColor);
		int destA = getNewPixelColorComponentValue(oldImage, newImage, 'a', pixelPosition, oldPixelColor, newPixelColor);
		// Clamping keeps the Color constructor from rejecting out-of-range values: 300 becomes 255
		// and -20 becomes 0.
		destR = Math.min(0xFF, Math.max(0, destR));
		destG = Math.min(0xFF, Math.max(0, destG));
		destB = Math.min(0xFF, Math.max(0, destB));
		destA = Math.min(0xFF, Math.max(0, destA));
		return new Color(destR, destG, destB, destA);
	}

	/**
	 * The default of null turns caching off, so every pixel is computed.
	 */
	protected Object getOptimizationCacheKey(BufferedImage oldImage, BufferedImage newImage, Point pixelPosition, Color oldPixelColor, Color newPixelColor) {
		return null;
	}

}
