package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Colour temperature change: a positive change warms the image (more red, less blue), a negative
 * one cools it, and 0 leaves it unchanged.
 */
public class Temperature2 extends AbstractPixelFilter {

	public int temperatureChange = 0;

	@Override
	public String getCaption() {
		return T.t("Temperature");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "temperatureChange", -100, 100, T.t("temperature change"));
	}

	@Override
	protected int getNewPixelColorComponentValue(char colorComponent, BufferedImage srcImage, Point pixelPosition, Color pixelColor) {
		if (colorComponent == 'r') {
			return pixelColor.getRed() + temperatureChange;
		}
		if (colorComponent == 'b') {
			return pixelColor.getBlue() - temperatureChange;
		}
		return getColorComponentValue(pixelColor, colorComponent);
	}

}
