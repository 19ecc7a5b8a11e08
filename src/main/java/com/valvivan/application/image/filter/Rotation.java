/*
 * Rotates the image by a whole-degree angle onto a canvas enlarged to hold the rotated rectangle.
 * doExecute sizes the canvas with getBoxBounds and draws through the transform from
 * getRotationTransform. It turns on smoothing only for angles that are not multiples of 90. Both
 * static helpers are public, and each computes the bounding size on its own.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Rotation extends AbstractFilter {

	public int angleDegrees = 0;
	
	@Override
	public String getCaption() {
		return T.t("Rotation");
	}
	
	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "angleDegrees", -180, 180, T.t("angle (degrees)"));
	}
	
	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		// Angle 0 returns the context unchanged, without making a copy.
		if (angleDegrees == 0) return context;
		BufferedImage image = context.getImage();		
		Dimension size = new Dimension(image.getWidth(), image.getHeight());
		Dimension newSize = getBoxBounds(0, 0, size.width, size.height, angleDegrees).getSize();
		BufferedImage newImage = new BufferedImage(newSize.width, newSize.height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = newImage.createGraphics();
		if (angleDegrees % 90 != 0)
			ImageUtils.setSmoothScalingRenderingHints(g);
		AffineTransform at = getRotationTransform(size.width, size.height, angleDegrees);
		g.setTransform(at);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return context.withImage(newImage);
	}
	
	public static AffineTransform getRotationTransform(int w, int h, int angleDegrees) {
		Dimension newSize = getBoxBounds(0, 0, w, h, angleDegrees).getSize();
		// The angle is negated, so positive degrees turn counterclockwise on screen in Java 2D's
		// y-down space.
		double radians = -Math.toRadians(angleDegrees);
		AffineTransform at = new AffineTransform();
		// Integer division centers the source in the larger canvas, truncating odd differences;
		// the rotation then turns about the rounded source center.
		at.translate((newSize.width - w) / 2, (newSize.height - h) / 2);
		int cWidth = MathUtils.round(w / 2.0);
		int cHeight = MathUtils.round(h / 2.0);
		at.rotate(radians, cWidth, cHeight);
		return at;
	}
	
	public static Rectangle getBoxBounds(
		int x,
		int y,
		int w,
		int h,
		int angleDegrees
	) {
		double radians = -Math.toRadians(angleDegrees);
		double sin = Math.abs(Math.sin(radians));
		double cos = Math.abs(Math.cos(radians));
		// The width is the floor of w·|cos| + h·|sin|; e.g. 200×100 at 45° gives 212×212, and at
		// 90° gives 100×200.
		int newWidth = MathUtils.round(Math.floor(w * cos + h * sin));
		sin = Math.abs(Math.sin(radians));
		cos = Math.abs(Math.cos(radians));
		int newHeight = MathUtils.round(Math.floor(h * cos + w * sin));
		// x and y move so the box is centered on the original; in the 45° case above, x shifts by
		// -6 and y by -56.
		x += MathUtils.round((w - newWidth) / 2.0);
		y += MathUtils.round((h - newHeight) / 2.0);
		return new Rectangle(x, y, newWidth, newHeight);
	}
}
