package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Saturation extends AbstractPixelFilter {

	/**
	 * The percentage of the colour's saturation kept: 0 gives grey, 100 leaves the colour as it
	 * is and more than 100 strengthens it.
	 */
	public int amount = 50;

	@Override
	public String getCaption() {
		return T.t("Saturation");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "amount", 0, 200, T.t("amount"));
	}

	@Override
	protected int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		if (colorComponent == 'a') {
			return pixelColor.getAlpha();
		}
		// Each component moves away from (or toward) the pixel's grey level.
		double gray = (pixelColor.getRed() + pixelColor.getGreen() + pixelColor.getBlue()) / 3.0;
		return MathUtils.round(gray + (getColorComponentValue(pixelColor, colorComponent) - gray) * amount / 100.0);
	}

	@Override
	protected Object getOptimizationCacheKey(BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		return pixelColor;
	}

}
