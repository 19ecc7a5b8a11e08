package com.valvivan.application.util.draw;

import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Soft shadows, drawn below and to the right of what they surround.
 */
public class DropShadow {

	/**
	 * The part of each side of a frame taken by the shadow.
	 */
	private static final double BORDER_RATIO = 0.04;

	private static final int SHADOW_MAXIMUM_ALPHA = 160;

	/**
	 * A shadow frame to stretch over some bounds; what is drawn in {@link #getInnerArea(Rectangle)}
	 * of those bounds covers its centre.
	 */
	public static final BufferedImage FRAME = createFrame(200);

	private static BufferedImage createFrame(int size) {
		BufferedImage result = new BufferedImage(size, size, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		int border = MathUtils.round(size * BORDER_RATIO);
		paintShadow(g, new Rectangle(border, border, size - 2 * border, size - 2 * border), border);
		g.dispose();
		return result;
	}

	/**
	 * Paints the shadow of the rectangle, shifted by half the blur width and fading over the blur
	 * width.
	 */
	private static void paintShadow(Graphics2D g, Rectangle shadowed, int blurWidth) {
		int shift = blurWidth / 2;
		// Each smaller layer darkens the shadow a step more toward its middle.
		g.setColor(new Color(0, 0, 0, Math.max(1, SHADOW_MAXIMUM_ALPHA / blurWidth)));
		for (int i = 0; i < blurWidth; i++) {
			int grow = blurWidth - i;
			g.fillRoundRect(shadowed.x + shift - grow, shadowed.y + shift - grow, shadowed.width + 2 * grow, shadowed.height + 2 * grow, grow * 2, grow * 2);
		}
	}

	/**
	 * @return the part of the bounds that {@link #FRAME}, stretched over them, leaves inside its
	 *         shadow.
	 */
	public static Rectangle getInnerArea(Rectangle bounds) {
		int borderX = MathUtils.round(bounds.width * BORDER_RATIO);
		int borderY = MathUtils.round(bounds.height * BORDER_RATIO);
		return new Rectangle(bounds.x + borderX, bounds.y + borderY, bounds.width - 2 * borderX, bounds.height - 2 * borderY);
	}

	/**
	 * @return a larger image: the given one on its shadow, on a transparent background.
	 */
	public static BufferedImage add(BufferedImage image) {
		int border = Math.max(2, MathUtils.round(Math.min(image.getWidth(), image.getHeight()) * BORDER_RATIO));
		BufferedImage result = new BufferedImage(image.getWidth() + 2 * border, image.getHeight() + 2 * border, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		Rectangle imageBounds = new Rectangle(border, border, image.getWidth(), image.getHeight());
		paintShadow(g, imageBounds, border);
		g.drawImage(image, imageBounds.x, imageBounds.y, null);
		g.dispose();
		return result;
	}
}
