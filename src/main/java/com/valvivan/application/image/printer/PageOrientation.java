/*
 * Classifies a size or image as Landscape or Portrait and converts between the two orientations. A
 * Dimension is flipped by swapping width and height, and an image is flipped by rotating it. Only
 * a width strictly greater than the height counts as Landscape, so square sizes are Portrait. The
 * set methods return the input unchanged when it already has the requested orientation, and
 * otherwise flip it.
 */
package com.valvivan.application.image.printer;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.ImageUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

public enum PageOrientation {

	Landscape, Portrait;
	
	public static Dimension flip(Dimension size) {
		return new Dimension(size.height, size.width);
	}
	
	public static BufferedImage flip(BufferedImage image) {
		PageOrientation sourcePageOrientation = PageOrientation.get(image);
		PageOrientation targetPageOrientation = PageOrientation.getOther(sourcePageOrientation);
		// Rotating to landscape uses ImageUtils' landscape rotation constant, while rotating to
		// portrait uses a fixed 90 degrees.
		if (targetPageOrientation == PageOrientation.Landscape)
			return ImageUtils.rotate(image, ImageUtils.LANDSCAPE_ORIENTATION_ROTATION_DEGREES);
		else if (targetPageOrientation == PageOrientation.Portrait)
			return ImageUtils.rotate(image, 90);
		else
			throw new UnexpectedError();
	}
	
	public static PageOrientation getOther(PageOrientation pageOrientation) {
		if (pageOrientation == PageOrientation.Portrait)
			return PageOrientation.Landscape;
		else if (pageOrientation == PageOrientation.Landscape)
			return PageOrientation.Portrait;
		else
			throw new UnexpectedError();
	}
	
	public static PageOrientation get(BufferedImage image) {
		return get(new Dimension(image.getWidth(), image.getHeight()));
	}
	
	public static BufferedImage set(BufferedImage image, PageOrientation pageOrientation) {
		if (pageOrientation == PageOrientation.get(image)) {
			return image;
		}
		return flip(image);
	}
	
	public static PageOrientation get(Dimension size) {
		// A 100x100 size is Portrait. So set(size, Portrait) returns it as is, while set(size,
		// Landscape) flips it to 100x100, which is still square and still classified as Portrait.
		if (size.width > size.height) {
			return PageOrientation.Landscape;
		} else {
			return PageOrientation.Portrait;
		}
	}
	
	public static Dimension set(Dimension size, PageOrientation pageOrientation) {
		if (pageOrientation == PageOrientation.get(size)) {
			return size;
		}
		return flip(size);
	}
}
