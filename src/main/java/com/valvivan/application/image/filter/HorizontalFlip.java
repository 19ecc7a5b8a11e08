/*
 * Mirrors the image left to right by drawing it into a new image of the same size through a
 * flipped transform. The result replaces the image through withImage, so the context's composition
 * functions still apply.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class HorizontalFlip extends AbstractFilter {

	@Override
	public String getCaption() { return T.t("Flip horizontally"); }

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener controlListener) { }

	@Override
	protected FilteringContext doExecute(FilteringContext context) {

		BufferedImage dstImage;
		{
			BufferedImage inputImage = context.getImage();
			int width = inputImage.getWidth(null);
			int height = inputImage.getHeight(null);
			dstImage = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
			Graphics2D g2d = dstImage.createGraphics();
			// Translating first and then scaling maps x to width-x; with width 100, the source
			// column at 0 lands at the right edge.
			g2d.translate(width, 0);
			g2d.scale(-1, 1);
			g2d.drawImage(inputImage, 0, 0, null);
			g2d.dispose();
		}
		return context.withImage(dstImage);
	}
	
}
