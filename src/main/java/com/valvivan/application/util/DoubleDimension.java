/*
 * Gives Dimension2D a mutable, serializable width and height in double precision.
 */
package com.valvivan.application.util;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

/**
 * A width and a height in double precision.
 */
public class DoubleDimension extends Dimension2D implements Serializable {

	private static final long serialVersionUID = 1L;

	private double width;
	private double height;

	public DoubleDimension(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		// Prints both values as doubles, for example 2.5x3.0.
		return width + "x" + height;
	}
}
