package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Fits the image to a box of the given size, its ratio kept: scaled to the box width, to the box
 * height, to fit inside the box when both are asked, or not scaled. The image is centred in the
 * box and what overflows it is cut. The box's uncovered part stays transparent, or is cut too
 * with cutEmptySides.
 */
public class BoundingBox extends AbstractFilter {

	public int width = 100;
	public int height = 100;
	public boolean cutEmptySides = false;
	public boolean scaleToWidth = true;
	public boolean scaleToHeight = true;

	@Override
	public String getCaption() {
		return T.t("Bounding box");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "width", 1, 5000, T.t("width"));
		createSlinnerFieldControl(panel, "height", 1, 5000, T.t("height"));
		createCheckBoxFieldControl(panel, "scaleToWidth", T.t("scale to width"));
		createCheckBoxFieldControl(panel, "scaleToHeight", T.t("scale to height"));
		createCheckBoxFieldControl(panel, "cutEmptySides", T.t("cut empty sides"));
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		BufferedImage image = context.getImage();
		double widthScale = (double) width / image.getWidth();
		double heightScale = (double) height / image.getHeight();
		double scale;
		if (scaleToWidth && scaleToHeight) {
			scale = Math.min(widthScale, heightScale);
		} else if (scaleToWidth) {
			scale = widthScale;
		} else if (scaleToHeight) {
			scale = heightScale;
		} else {
			scale = 1;
		}
		int scaledWidth = Math.max(1, MathUtils.round(image.getWidth() * scale));
		int scaledHeight = Math.max(1, MathUtils.round(image.getHeight() * scale));
		int resultWidth = cutEmptySides ? Math.min(scaledWidth, width) : width;
		int resultHeight = cutEmptySides ? Math.min(scaledHeight, height) : height;
		BufferedImage result = new BufferedImage(resultWidth, resultHeight, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		ImageUtils.drawSmoothlyScaled(g, image, (resultWidth - scaledWidth) / 2, (resultHeight - scaledHeight) / 2, scaledWidth, scaledHeight);
		g.dispose();
		return context.withImage(result);
	}

}
