/*
 * Mirrors the image top to bottom into a new image of the same size; it has no settings, so
 * createFieldControls adds nothing.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class VerticalFlip extends AbstractFilter {

	@Override
	public String getCaption() {
		return T.t("Flip vertically");
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage inputImage = context.getImage();
		
		int width = inputImage.getWidth(null);
		int height = inputImage.getHeight(null);

		BufferedImage dstImage = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = dstImage.createGraphics();
		// Translating by height and then scaling y by -1 maps y to height - y; e.g. with height
		// 100 the top row, spanning 0..1, lands on 99..100, the bottom row.
		g2d.translate(0, height);
		g2d.scale(1, -1);
		g2d.drawImage(inputImage, 0, 0, null);
		g2d.dispose();

		return context.withImage(dstImage);
	}
}
