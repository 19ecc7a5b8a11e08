/*
 * Defines a face-cropping frame as fractions of a canvas, and draws, tests and applies it. The
 * frame's height is heightRatio of the canvas height, its width follows from the width-over-height
 * aspect, and its centre is the canvas middle shifted by the offset ratios. getBounds derives that
 * rectangle; crop, paint, isOutOfbounds and the size helpers all reuse it. Overlay images are
 * placed inside the frame by ratios of the frame's own size. Settings are mutable fields read on
 * every call, so changes apply at the next paint or crop.
 */
package com.valvivan.application.util.draw;

import com.valvivan.application.image.camera.FrameFormat;
import com.valvivan.application.image.filter.AbstractFilter;
import com.valvivan.application.image.filter.AbstractHeadlessFilter;
import com.valvivan.application.image.filter.BoundingBox;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class FaceFrame {

	/**
	 * Overlay artwork is loaded from resources beside this class when the class is initialised and
	 * shared by every instance.
	 */
	private static final Image HEAD_SHAPE = ImageUtils
			.requireAdaptedImage(FaceFrame.class.getResourceAsStream("faceFramePositioningHeadShape.png"));
	private static final Image RULERS = ImageUtils
			.requireAdaptedImage(FaceFrame.class.getResourceAsStream("faceFramePositioningRulers.png"));
	private static final Image YELLOW_SQUARE = ImageUtils
			.requireAdaptedImage(FaceFrame.class.getResourceAsStream("faceFramePositioningYellowSquare.png"));

	/**
	 * Returns a context holding an annotated copy, with the same overlays and border as paint,
	 * leaving the incoming image unchanged.
	 */
	public final AbstractFilter filter = new AbstractHeadlessFilter() {

		@Override
		public FilteringContext doExecute(FilteringContext context) {
			BufferedImage newImage;

			newImage = ImageUtils.copy(context.getImage());
			Graphics2D g2d = newImage.createGraphics();
			paint(g2d, newImage.getWidth(), newImage.getHeight());
			g2d.dispose();

			return context.withImage(newImage);
		}
	};
	/**
	 * Width divided by height; the default 7/9 gives a frame 420 wide when it is 540 tall.
	 */
	private double widthOverHeightRatio = 7d / 9d;
	/**
	 * Share of canvas height; the frame's width ratio is derived from this and the aspect, not
	 * stored.
	 */
	private double heightRatio = 0.6;
	/**
	 * Shift of the frame centre from the canvas middle, as a fraction of canvas width: 0.1 on a
	 * 1000-wide canvas moves it 100 px right.
	 */
	private double horizontalOffsetRatio;
	/**
	 * Shift of the frame centre as a fraction of canvas height; positive values move it down,
	 * since AWT y grows downward.
	 */
	private double verticalOffsetRatio = 0;
	/**
	 * Stroke thickness as a fraction of the mean of the frame's width and height.
	 */
	private double borderWidthRatio = 0.01;
	private boolean positioningOverlayHeadShapeVisible = true;
	private boolean positioningOverlayRulersVisible = true;
	private boolean positioningOverlayYellowSquareVisible;
	/**
	 * This and the two ratios below are relative to the frame, not the canvas.
	 */
	private double positioningOverlayVerticalOffsetRatio = 0;
	private double positioningOverlayHeightRatio = 0.7;
	private double positioningOverlayWidthRatio = 0.9;

	public double getBorderWidthRatio() {
		return borderWidthRatio;
	}

	public void setBorderWidthRatio(double borderWidthRatio) {
		this.borderWidthRatio = borderWidthRatio;
	}

	public double getPositioningOverlayVerticalOffsetRatio() {
		return positioningOverlayVerticalOffsetRatio;
	}

	public void setPositioningOverlayVerticalOffsetRatio(double positioningOverlayVerticalOffsetRatio) {
		this.positioningOverlayVerticalOffsetRatio = positioningOverlayVerticalOffsetRatio;
	}

	public double getPositioningOverlayHeightRatio() {
		return positioningOverlayHeightRatio;
	}

	public void setPositioningOverlayHeightRatio(double positioningOverlayHeightRatio) {
		this.positioningOverlayHeightRatio = positioningOverlayHeightRatio;
	}

	public double getPositioningOverlayWidthRatio() {
		return positioningOverlayWidthRatio;
	}

	public void setPositioningOverlayWidthRatio(double positioningOverlayWidthRatio) {
		this.positioningOverlayWidthRatio = positioningOverlayWidthRatio;
	}

	public double getHeightRatio() {
		return heightRatio;
	}

	public void setHeightRatio(double heightRatio) {
		this.heightRatio = heightRatio;
	}

	public double getHorizontalOffsetRatio() {
		return horizontalOffsetRatio;
	}

	public void setHorizontalOffsetRatio(double horizontalOffsetRatio) {
		this.horizontalOffsetRatio = horizontalOffsetRatio;
	}

	public double getVerticalOffsetRatio() {
		return verticalOffsetRatio;
	}

	public void setVerticalOffsetRatio(double verticalOffsetRatio) {
		this.verticalOffsetRatio = verticalOffsetRatio;
	}

	public boolean isPositioningOverlayYellowSquareVisible() {
		return positioningOverlayYellowSquareVisible;
	}

	public void setPositioningOverlayYellowSquareVisible(boolean positioningOverlayYellowSquareVisible) {
		this.positioningOverlayYellowSquareVisible = positioningOverlayYellowSquareVisible;
	}

	public boolean isPositioningOverlayHeadShapeVisible() {
		return positioningOverlayHeadShapeVisible;
	}

	public void setPositioningOverlayHeadShapeVisible(boolean positioningOverlayHeadShapeVisible) {
		this.positioningOverlayHeadShapeVisible = positioningOverlayHeadShapeVisible;
	}

	public boolean isPositioningOverlayRulersVisible() {
		return positioningOverlayRulersVisible;
	}

	public void setPositioningOverlayRulersVisible(boolean positioningOverlayRulersVisible) {
		this.positioningOverlayRulersVisible = positioningOverlayRulersVisible;
	}

	public double getWidthOverHeightRatio() {
		return widthOverHeightRatio;
	}

	public void setWidthOverHeightRatio(double widthOverHeightRatio) {
		this.widthOverHeightRatio = widthOverHeightRatio;
	}

	public AbstractFilter getFilter() {
		return this.filter;
	}

	private void paintHeadShape(Graphics g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);

		paintHeadShape(g, bounds);
	}

	private void paintHeadShape(Graphics g, Rectangle bounds) {
		paintPositioningOverlay(HEAD_SHAPE, g, bounds);
	}

	private void paintRulers(Graphics g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);

		paintRulers(g, bounds);
	}

	private void paintBorder(Graphics2D g, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getBounds(canvasWidth, canvasHeight);

		paintBorder(g, bounds);
	}

	private void paintRulers(Graphics g, Rectangle bounds) {
		paintPositioningOverlay(RULERS, g, bounds);
	}

	/**
	 * Example: a 420x540 frame with ratio 0.01 gives 0.01*(420+540)/2 = 4.8 before rounding. The
	 * path is pushed out by the stroke width on every side, so the stroke, centred on that path,
	 * lies outside the cropped area.
	 */
	private void paintBorder(Graphics2D g, Rectangle bounds) {
		int borderLineWidth;
		int x;
		int y;
		int width;
		int height;

		borderLineWidth = MathUtils.round(getBorderWidthRatio() * (bounds.width + bounds.height) / 2d);
		x = bounds.x - borderLineWidth;
		y = bounds.y - borderLineWidth;
		width = bounds.width + 2 * borderLineWidth;
		height = bounds.height + 2 * borderLineWidth;
		g.setStroke(new BasicStroke(borderLineWidth));
		g.setColor(Color.RED);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Full-opacity source-over stops a translucent composite already set on g from fading the
	 * overlay; the caller's composite is then restored. g must be a Graphics2D because of the
	 * cast.
	 */
	private void paintPositioningOverlay(Image overlayImage, Graphics g, Rectangle bounds) {
		Graphics2D g2d = (Graphics2D) g;
		AlphaComposite newComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		Composite compositeTorestore = g2d.getComposite();

		g2d.setComposite(newComposite);
		ImageUtils.drawSmoothlyScaled(g2d, overlayImage, bounds.x, bounds.y, bounds.width, bounds.height);
		g2d.setComposite(compositeTorestore);
	}

	/**
	 * Copies the frame's region of the picture into a new image of exactly the frame's size; parts
	 * of the frame beyond the picture keep the new image's initial zeroed pixels, which
	 * isOutOfbounds can warn about.
	 */
	public BufferedImage crop(Image picture) {
		BufferedImage bufferedPicture = ImageUtils.getBufferedImage(picture);
		Rectangle croppingRect = getBounds(bufferedPicture.getWidth(), bufferedPicture.getHeight());
		BufferedImage result;

		result = new BufferedImage(croppingRect.width, croppingRect.height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		int dx1 = 0;
		int dx2 = croppingRect.width;
		int dy1 = 0;
		int dy2 = croppingRect.height;
		int sx1 = croppingRect.x;
		int sx2 = croppingRect.x + croppingRect.width;
		int sy1 = croppingRect.y;
		int sy2 = croppingRect.y + croppingRect.height;

		g2d.drawImage(bufferedPicture, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
		g2d.dispose();
		return result;
	}

	/**
	 * Example with the defaults on a 1200x900 canvas: height 0.6*900 = 540, width 540*7/9 = 420,
	 * width ratio 420/1200 = 0.35, giving a 420x540 rectangle around (600,450).
	 */
	public Rectangle getBounds(int canvasWidth, int canvasHeight) {
		double widthRatio;
		Rectangle result;

		widthRatio = getStandardizingWidthRatio(canvasWidth, canvasHeight);
		result = getBounds(canvasWidth, canvasHeight, widthRatio, getHeightRatio(), getHorizontalOffsetRatio(),
				getVerticalOffsetRatio());
		return result;
	}

	/**
	 * Example: on 1200x900 with verticalOffsetRatio 0.25 the centre moves to y = 675, so the frame
	 * reaches 945 and is reported out of bounds.
	 */
	public boolean isOutOfbounds(int canvasWidth, int canvasHeight) {
		Rectangle bounds = getBounds(canvasWidth, canvasHeight);

		return !new Rectangle(canvasWidth, canvasHeight).contains(bounds);
	}

	/**
	 * Turns the height share into the width share that keeps the aspect on this canvas, whatever
	 * the canvas shape.
	 */
	public double getStandardizingWidthRatio(double canvasWidth, double canvasHeight) {
		double height;
		double width;

		height = canvasHeight * getHeightRatio();
		width = height * getWidthOverHeightRatio();

		return width / canvasWidth;
	}

	/**
	 * Inverse of getStandardizingWidthRatio: 0.35 of 1200 is 420, divided by 7/9 is 540, and
	 * 540/900 gives 0.6.
	 */
	public double getHeightRatio(int canvasWidth, int canvasHeight, double widthRatio) {
		double width;
		double height;

		width = canvasWidth * widthRatio;
		height = width / getWidthOverHeightRatio();

		return height / canvasHeight;
	}

	/**
	 * Both size ratios multiply the canvas dimensions; the offsets move the centre from the canvas
	 * middle.
	 */
	private Rectangle getBounds(int canvasWidth, int canvasHeight, double widthRatio, double heightRatio,
			double horizontalOffsetRatio, double verticalOffsetRatio) {
		double centerX;
		double centerY;
		double width;
		double height;
		Rectangle result;

		centerX = (0.5 + horizontalOffsetRatio) * canvasWidth;
		centerY = (0.5 + verticalOffsetRatio) * canvasHeight;
		width = canvasWidth * widthRatio;
		height = canvasHeight * heightRatio;

		result = MathUtils.getBoundsAroundCenter(centerX, centerY, width, height).getBounds();

		return result;
	}

	/**
	 * Coordinates are relative to the frame's top-left corner; the horizontal offset is fixed at
	 * 0, so overlays are always centred horizontally in the frame.
	 */
	private Rectangle getFrameRelativePositioningOverlayBounds(int frameWidth, int frameHeight) {
		return getBounds(frameWidth, frameHeight, getPositioningOverlayWidthRatio(), getPositioningOverlayHeightRatio(),
				0, getPositioningOverlayVerticalOffsetRatio());
	}

	/**
	 * Example: a 420x540 frame at (390,180) gives an overlay of 0.9*420 by 0.7*540, about 378x378,
	 * around (210,270) in frame coordinates, which is about (411,261) on the canvas after the
	 * shift below.
	 */
	public Rectangle getPositioningOverlayBounds(int canvasWidth, int canvasHeight) {
		Rectangle frameBounds = getBounds(canvasWidth, canvasHeight);
		Rectangle result = getFrameRelativePositioningOverlayBounds(frameBounds.width, frameBounds.height);

		result.x += frameBounds.x;
		result.y += frameBounds.y;
		return result;
	}

	private Dimension getCroppingSize(int canvasWidth, int canvasHeight) {
		return getBounds(canvasWidth, canvasHeight).getSize();
	}

	/**
	 * Layers are drawn in this order, so the border ends up on top of any overlay; all positions
	 * are in full-canvas coordinates.
	 */
	public void paint(Graphics2D g2d, int canvasWidth, int canvasHeight) {
		if (isPositioningOverlayHeadShapeVisible()) {
			paintHeadShape(g2d, canvasWidth, canvasHeight);
		}
		if (isPositioningOverlayRulersVisible()) {
			paintRulers(g2d, canvasWidth, canvasHeight);
		}
		if (isPositioningOverlayYellowSquareVisible()) {
			paintYellowSquare(g2d, canvasWidth, canvasHeight);
		}
		paintBorder(g2d, canvasWidth, canvasHeight);
	}

	/**
	 * For an image already cropped to the frame: overlays are placed from the image's own origin,
	 * and no border is drawn.
	 */
	public void paintPositioningOverlayOnCroppedImage(Graphics2D g2d, Dimension croppingSize) {
		Rectangle overlayBounds = getFrameRelativePositioningOverlayBounds(croppingSize.width, croppingSize.height);

		if (isPositioningOverlayHeadShapeVisible()) {
			paintHeadShape(g2d, overlayBounds);
		}
		if (isPositioningOverlayRulersVisible()) {
			paintRulers(g2d, overlayBounds);
		}
		if (isPositioningOverlayYellowSquareVisible()) {
			paintYellowSquare(g2d, overlayBounds);
		}
	}

	private void paintYellowSquare(Graphics2D g2d, int canvasWidth, int canvasHeight) {
		Rectangle bounds = getPositioningOverlayBounds(canvasWidth, canvasHeight);

		paintYellowSquare(g2d, bounds);
	}

	private void paintYellowSquare(Graphics2D g2d, Rectangle bounds) {
		paintPositioningOverlay(YELLOW_SQUARE, g2d, bounds);
	}

	/**
	 * Resizes through a BoundingBox filter set to scale to width only and keep empty sides. With a
	 * background colour, fully transparent black pixels are then repainted in it.
	 */
	public BufferedImage correctSize(Image image, Dimension destSize, Color backgroundColor) {
		BoundingBox filter;
		BufferedImage result;

		filter = new BoundingBox();
		filter.width = destSize.width;
		filter.height = destSize.height;
		filter.cutEmptySides = false;
		filter.scaleToHeight = false;
		filter.scaleToWidth = true;
		result = ImageUtils.filter(new FilteringContext().withImage(ImageUtils.getBufferedImage(image)), filter)
				.getImage();

		if (backgroundColor != null) {
			result = ImageUtils.changeColor(result, new Color(0, 0, 0, 0), backgroundColor);
		}

		return result;
	}

	/**
	 * The target size is the frame size for the given canvas, matching what crop produced.
	 */
	public BufferedImage correctCroppedImageSize(Image croppedImage, int canvasWidth, int canvasHeight,
			Color backgroundColor) {
		Dimension faceFrameSize = getCroppingSize(canvasWidth, canvasHeight);

		return correctSize(croppedImage, faceFrameSize, backgroundColor);
	}

	/**
	 * Frame size for a camera format, computed as for a canvas of its width and height.
	 */
	public Dimension getSize(FrameFormat frameFormat) {
		return getCroppingSize(frameFormat.width, frameFormat.height);
	}
}
