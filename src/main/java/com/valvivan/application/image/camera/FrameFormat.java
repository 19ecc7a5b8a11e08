/*
 * Holds a width and a height. Ordering, equality and hashing all use both values, so formats can
 * be sorted, compared and used as keys. COMMON lists typical webcam sizes in ascending order.
 */
package com.valvivan.application.image.camera;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A frame resolution in pixels, ordered by width and then by height.
 */
public class FrameFormat implements Comparable<FrameFormat>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The resolutions that webcams usually offer.
	 */
	public static final List<FrameFormat> COMMON = Collections.unmodifiableList(Arrays.asList(
			new FrameFormat(160, 120), new FrameFormat(320, 240), new FrameFormat(640, 480),
			new FrameFormat(800, 600), new FrameFormat(1024, 768), new FrameFormat(1280, 720),
			new FrameFormat(1280, 960), new FrameFormat(1920, 1080)));

	public final int width;
	public final int height;

	public FrameFormat(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int compareTo(FrameFormat other) {
		if (width != other.width) {
			return Integer.compare(width, other.width);
		}
		return Integer.compare(height, other.height);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FrameFormat)) {
			return false;
		}
		FrameFormat other = (FrameFormat) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Agrees with equals; 640x480 gives 31*640+480 = 20320.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
