/*
 * Applies a list of pixel filters in order as one headless pixel filter. Each pixel's colour
 * passes through every inner filter's getNewPixelColor in turn, so the image is walked in a single
 * pass. Start and end hooks are forwarded to each inner filter in list order, and the inner cache
 * keys are combined into one.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.camera.Camera;
import com.valvivan.application.image.camera.FrameFormat;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

public class ChainedPixelFilter extends AbstractHeadlessPixelFilter {
	
	private List<AbstractPixelFilter> filters;

	/**
	 * Opens the last listed device at 1024x768 and applies a MultiFilter of ten references to one
	 * Saturation instance at amount 100. It shows the video in a dialog and stops the camera once
	 * the dialog is closed.
	 */
	public static void main(String[] args) {
		final Camera camera = new Camera();
		camera.setFpsUpdateEnabled(true);
		final List<String> cameraNames = camera.listAvailableDevices(null);
		camera.setDeviceFullName(cameraNames.get(cameraNames.size() - 1));
		camera.setVideoFormat(new FrameFormat(1024, 768));
		camera.getVideoComponent().setPreferredSize(new Dimension(400, 300));
		final List<AbstractPixelFilter> filters = new ArrayList<>();
		final Saturation filter = new Saturation();
		filter.amount = 100;
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		filters.add(filter);
		camera.start();
		camera.setVideoInputCorrectionFilters(Collections.singletonList(new MultiFilter(MiscUtils.convertCollection(filters))));
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		camera.stop();
	}

	public ChainedPixelFilter(List<AbstractPixelFilter> filters) {
		this.filters = filters;
	}

	@Override
	protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		// Returns null as soon as any inner filter gives no key, and an empty list also gives
		// null. Otherwise keys nest from left to right, so k1, k2, k3 become Pair(Pair(k1, k2),
		// k3), and a single filter's key is returned as is.
		Object result = null;
		for (AbstractPixelFilter filter: filters) {
			final Object key = filter.getOptimizationCacheKey(srcImage, pixelPosition, pixelColor);
			if (key == null) {
				return null;
			} else {
				if (result == null) {
					result = key;
				} else {
					result = new Pair<>(result, key);
				}
			}
		}
		return result;
	}

	@Override
	protected void onImageProcessingStart(FilteringContext inputContext) {
		for (AbstractPixelFilter filter: filters) {
			filter.onImageProcessingStart(inputContext);
		}
	}

	@Override
	protected void onImageProcessingEnd(FilteringContext outputContext) {
		for (AbstractPixelFilter filter: filters) {
			filter.onImageProcessingEnd(outputContext);
		}
	}
	
	@Override
	protected int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		// Not reached through this class's getNewPixelColor, which hands each pixel to the inner
		// filters instead.
		throw new UnexpectedError();
	}
	
	@Override
	protected Color getNewPixelColor(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		for (AbstractPixelFilter filter: filters) {
			pixelColor = filter.getNewPixelColor(srcImage, pixelPosition, pixelColor);
		}
		return pixelColor;
	}
	
}
