package com.valvivan.application.util;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * Numeric and geometric helpers.
 */
public class MathUtils {

	private static final double MILLIMETERS_PER_INCH = 25.4;

	public static int round(double d) {
		return (int) Math.round(d);
	}

	public static int round(float f) {
		return Math.round(f);
	}

	public static double millimetersToDots(double millimeters, int dpi) {
		return millimeters * dpi / MILLIMETERS_PER_INCH;
	}

	public static double dotsToMillimeters(int dots, int dpi) {
		return dots * MILLIMETERS_PER_INCH / dpi;
	}

	/**
	 * @return the content scaled, with its ratio kept, to the largest size that fits in the box,
	 *         centred in the box.
	 */
	public static Rectangle2D.Double scaleToFitInside(Point2D.Double contentSize, Point2D.Double boxSize) {
		double scale = Math.min(boxSize.x / contentSize.x, boxSize.y / contentSize.y);
		double width = contentSize.x * scale;
		double height = contentSize.y * scale;
		return new Rectangle2D.Double((boxSize.x - width) / 2, (boxSize.y - height) / 2, width, height);
	}

	public static Rectangle scaleToFitInside(Dimension contentSize, Dimension boxSize) {
		return toRectangle(scaleToFitInside(new Point2D.Double(contentSize.width, contentSize.height),
				new Point2D.Double(boxSize.width, boxSize.height)));
	}

	/**
	 * @return the content scaled, with its ratio kept, to the smallest size that covers the box,
	 *         at the box origin.
	 */
	public static Rectangle scaleToBound(Dimension contentSize, Dimension boxSize) {
		double scale = Math.max(boxSize.getWidth() / contentSize.width, boxSize.getHeight() / contentSize.height);
		return new Rectangle(0, 0, round(contentSize.width * scale), round(contentSize.height * scale));
	}

	public static Rectangle2D.Double getBoundsAroundCenter(double centerX, double centerY, double width, double height) {
		return new Rectangle2D.Double(centerX - width / 2, centerY - height / 2, width, height);
	}

	public static DoubleDimension getSize(Rectangle2D rectangle) {
		return new DoubleDimension(rectangle.getWidth(), rectangle.getHeight());
	}

	public static Dimension toDimension(Dimension2D dimension) {
		return new Dimension(round(dimension.getWidth()), round(dimension.getHeight()));
	}

	/**
	 * Maps a ratio between 0 and 1 onto 0..1, keeping 0 and 1. A concentration of 50 leaves the
	 * ratio unchanged; above it the curve bends down (the value stays low until the ratio nears 1),
	 * below it the curve bends up.
	 */
	public static double convexRatio(double ratio, int concentration) {
		double exponent = Math.pow(10, (concentration - 50) / 50.0);
		return Math.pow(ratio, exponent);
	}

	/**
	 * @return the bounds, in paper coordinates, of the image scaled with its ratio kept to fit the
	 *         imageable area of the page, centred in that area.
	 */
	public static Rectangle2D.Double getImageScaledBoundsInsidePrintableArea(int imageWidth, int imageHeight, PageFormat pageFormat) {
		Rectangle2D.Double result = scaleToFitInside(new Point2D.Double(imageWidth, imageHeight),
				new Point2D.Double(pageFormat.getImageableWidth(), pageFormat.getImageableHeight()));
		result.x += pageFormat.getImageableX();
		result.y += pageFormat.getImageableY();
		return result;
	}

	private static Rectangle toRectangle(Rectangle2D.Double bounds) {
		return new Rectangle(round(bounds.x), round(bounds.y), round(bounds.width), round(bounds.height));
	}
}
