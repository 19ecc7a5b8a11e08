/*
 * Adds a colour cache to pixel filters. Pixels the subclass marks as alterable are computed
 * through the per-component path and reused by key when getOptimizationCacheKey returns one, while
 * all other pixels keep their colour.
 */
package com.valvivan.application.image.filter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

public abstract class AbstractOptimizablePixelFilter extends AbstractPixelFilter {
	
	protected OptimizationCache optimizationCache = new OptimizationCache();

	protected abstract boolean isPixelAlterable(BufferedImage srcImage, Point pixelPosition, Color pixelColor);

	@Override
	protected void setFieldValue(String paramName, Object filedValue) {
		super.setFieldValue(paramName, filedValue);
		// Cached colours depend on the field values, so any field change discards them.
		optimizationCache.clear();
	}

	@Override
	protected final Color getNewPixelColor(BufferedImage srcImage, final Point pixelPosition, final Color pixelColor) {
		if (isPixelAlterable(srcImage, pixelPosition, pixelColor)) {
			Color newPixelColor;
			// A null key bypasses the cache, and pixels that are not alterable never reach it.
			final Object optimizationKey = getOptimizationCacheKey(srcImage, pixelPosition, pixelColor);
			if (optimizationKey != null) {
				newPixelColor = optimizationCache.get(optimizationKey);
				if (newPixelColor == null) {
					newPixelColor = getNewPixelColorWithoutOptimization(srcImage, pixelPosition, pixelColor);
					optimizationCache.put(optimizationKey, newPixelColor);
				}
			} else {
				newPixelColor = getNewPixelColorWithoutOptimization(srcImage, pixelPosition, pixelColor);
			}
			return newPixelColor;
		} else {
			return pixelColor;
		}
	}
	
	protected Color getNewPixelColorWithoutOptimization(BufferedImage srcImage, final Point pixelPosition, final Color pixelColor) {
		return super.getNewPixelColor(srcImage, pixelPosition, pixelColor);
	}
	
}
