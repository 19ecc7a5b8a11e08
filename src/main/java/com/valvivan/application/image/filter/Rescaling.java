/*
 * Resizes the image by independent width and height factors, and a negative factor mirrors along
 * that axis. A size that rounds to zero yields the not-found image instead of an empty one.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class Rescaling extends AbstractFilter {

	/**
	 * The spinners allow 0 to 2, so negative factors only arrive from values set outside these
	 * controls.
	 */
	public double widthFactor = 1; //width factor
	public double heightFactor = 1; //height factor
	
	@Override
	public String getCaption() { return T.t("Rescaling"); }

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "widthFactor", new SpinnerNumberModel(1.0, 0.0, 2.0, 0.005), T.t("width factor"));
		createSlinnerFieldControl(panel, "heightFactor", new SpinnerNumberModel(1.0, 0.0, 2.0, 0.005), T.t("height factor"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		
		// For example, width 200 with factor 0.5 gives 100, and factor -0.5 gives -100, which is
		// then flipped.
		int newWidth = MathUtils.round(context.getImage().getWidth()*widthFactor);
		int newHeight = MathUtils.round(context.getImage().getHeight()*heightFactor);
		
		// A BufferedImage cannot have zero width or height, so the placeholder image is used
		// instead.
		if ( newWidth == 0)
			return context.withImage(ImageUtils.getBufferedImage(ImageUtils.NOT_FOUND_IMAGE));
		if ( newHeight == 0)
			return context.withImage(ImageUtils.getBufferedImage(ImageUtils.NOT_FOUND_IMAGE));

		BufferedImage newImage;
		{
			//negative factors mean flipping
			boolean flipHorizontally = false;
			boolean flipVertically = false;
			if ( newWidth < 0 ){
				newWidth = -newWidth;
				flipHorizontally = true;
			}
			if ( newHeight < 0 ){
				flipVertically = true;
				newHeight = -newHeight;
			}
			BufferedImage image = context.getImage();
			newImage = new BufferedImage(newWidth, newHeight, ImageUtils.getAdaptedBufferedImageType());
			Graphics2D g = newImage.createGraphics();
			// Each translate-then-scale pair mirrors one axis; applying both gives a half-turn
			// rotation.
			if ( flipHorizontally ){
				g.translate(newWidth, 0);
				g.scale(-1, 1);
			}
			if ( flipVertically ){
				g.translate(0, newHeight);
				g.scale(1, -1);
			}
			// Draws the whole source stretched to the new size, through whatever flip transform
			// has been set up.
			ImageUtils.drawSmoothlyScaled(g, image, 0, 0, newWidth, newHeight);
			g.dispose();
		}
		
		return context.withImage(newImage);
		
	}
	
}
