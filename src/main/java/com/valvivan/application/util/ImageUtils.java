/*
 * Static helpers that load, save, convert, scale, combine, compare and annotate images, and that
 * pick and use camera formats. Most helpers return a new image of the type given by
 * getAdaptedBufferedImageType, so later code sees one pixel layout. Filter-based helpers wrap an
 * image in a FilteringContext, run filters from the image.filter package on it, and read the image
 * back; filter() chains several filters through MultiFilter. When the class is initialized it
 * builds NULL_IMAGE, loads NOT_FOUND_IMAGE from a resource beside this class, and computes
 * IMAGE_EXTENSIONS. A failed resource load raises UnexpectedError during that initialization, so
 * the class cannot be used.
 */
package com.valvivan.application.util;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.camera.Camera;
import com.valvivan.application.image.camera.FrameFormat;
import com.valvivan.application.image.filter.AbstractFilter;
import com.valvivan.application.image.filter.ContrastAndBrightness;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.image.filter.HorizontalFlip;
import com.valvivan.application.image.filter.Lighting;
import com.valvivan.application.image.filter.MultiFilter;
import com.valvivan.application.image.filter.Rotation;
import com.valvivan.application.image.filter.Saturation;
import com.valvivan.application.util.draw.DropShadow;
import com.valvivan.application.window.component.TranslucentGlassPane;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

/**
 * Image utilities.
 */

public class ImageUtils {

	public static final int LANDSCAPE_ORIENTATION_ROTATION_DEGREES = -90;

	/**
	 * A new TYPE_INT_ARGB raster starts at all zeros, so this single pixel is fully transparent.
	 * isNullImage matches it by area, so it also matches any other 1x1 image.
	 */
	public static final BufferedImage NULL_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Goes through the InputStream overload of requireAdaptedImage. A missing resource yields a
	 * null stream; ImageIO.read then fails, and that failure is caught and rethrown as
	 * UnexpectedError.
	 */
	public static final BufferedImage NOT_FOUND_IMAGE = requireAdaptedImage(ImageUtils.class.getResourceAsStream("notFound.png"));

	public static final String[] IMAGE_EXTENSIONS;
	static {
		// Arrays.asList gives a fixed-size list whose retainAll would throw
		// UnsupportedOperationException on removal, so the next line copies it into an ArrayList
		// first.
		List<String> result = Arrays.asList(ImageIO.getReaderFileSuffixes());
		result = new ArrayList<>(result);
		// Keeps only the suffixes that ImageIO can both read and write, in reader order. For
		// example, reader suffixes a, b and writer suffixes b, c leave just b.
		result.retainAll(Arrays.asList(ImageIO.getWriterFileSuffixes()));
		IMAGE_EXTENSIONS = result.toArray(new String[result.size()]);
	}

	/**
	 * Returns the same instance for any BufferedImage, whatever its type. Other images are drawn
	 * into a new image of the adapted type, unlike adapt, which also checks the type.
	 */
	public static BufferedImage getBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return ((BufferedImage) image);
		}
		return copy(image);
	}

	/**
	 * Works on a copy of the image; the input is never changed. Drawing into the adapted type
	 * first puts every pixel in default ARGB form, so the comparison below is an exact int match
	 * that includes alpha. An opaque red mask (0xFFFF0000) does not match a half-transparent red
	 * pixel.
	 */
	public static BufferedImage changeColor(BufferedImage image, Color mask, Color replacement) {
		BufferedImage destImage = new BufferedImage(image.getWidth(), image.getHeight(), getAdaptedBufferedImageType());
		Graphics2D g = destImage.createGraphics();
		g.drawImage(image, null, 0, 0);
		g.dispose();
		for (int i = 0; i < destImage.getWidth(); i++) {
			for (int j = 0; j < destImage.getHeight(); j++) {
				int destRGB = destImage.getRGB(i, j);
				if (mask.getRGB() == destRGB) {
					destImage.setRGB(i, j, replacement.getRGB());
				}
			}
		}
		return destImage;
	}

	/**
	 * FileUtils.historizeFile is called with the path and history size before anything is written.
	 * The format name passed to ImageIO is the file's extension. ImageIO returns false when it has
	 * no writer for that name; both that case and an IOException become UnexpectedError.
	 */
	public static void historizeImage(Image image, String filePath, int historySize) {
		File file = new File(filePath);
		FileUtils.historizeFile(file.getPath(), historySize);
		String fileExtension = FileUtils.getFileNameExtension(file.getName());
		try {
			if (!ImageIO.write(getBufferedImage(image), fileExtension, file)) {
				throw new UnexpectedError("Failed to write the image file: '" + file + "'");
			}
		}
		catch (IOException e) {
			throw new UnexpectedError(e);
		}
	}

	public static FilteringContext filter(FilteringContext context, AbstractFilter... filters) {
		return filter(context, Arrays.asList(filters));
	}

	/**
	 * The filters run in list order as passed to MultiFilter. The returned context's parent link
	 * is cleared before it is returned.
	 */
	public static FilteringContext filter(FilteringContext context, List<AbstractFilter> filters) {
		context = new MultiFilter(filters).execute(context);
		context.setParent(null);
		return context;
	}

	/**
	 * The output has im1's size, so im2 must be at least that large or getRGB throws. Each channel
	 * is a weighted mean, and the sum of the weights is the divisor, so it must be non-zero.
	 * Example: red 200 with weight 3 and red 100 with weight 1 give (600 + 100) / 4 = 175. Alpha
	 * is always taken from im1.
	 */
	public static BufferedImage blendImages(BufferedImage im1, double im1Weight, BufferedImage im2, double im2Weight) {
		BufferedImage result = new BufferedImage(im1.getWidth(), im1.getHeight(), getAdaptedBufferedImageType());
		for (int i = 0; i < im1.getWidth(); i++) {
			for (int j = 0; j < im1.getHeight(); j++) {
				Color c1 = new Color(im1.getRGB(i, j), true);
				Color c2 = new Color(im2.getRGB(i, j), true);
				int r = Math.max(0, Math.min(255, MathUtils.round((c1.getRed() * im1Weight + c2.getRed() * im2Weight) / (im1Weight + im2Weight))));
				int g = Math.max(0, Math.min(255, MathUtils.round((c1.getGreen() * im1Weight + c2.getGreen() * im2Weight) / (im1Weight + im2Weight))));
				int b = Math.max(0, Math.min(255, MathUtils.round((c1.getBlue() * im1Weight + c2.getBlue() * im2Weight) / (im1Weight + im2Weight))));
				int a = c1.getAlpha();
				result.setRGB(i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}

	/**
	 * Undoes an equal-weight blend. If c1 = (x + c2) / 2, then x = 2*c1 - c2. With c1 = 150 and c2
	 * = 100 this gives 200, while c1 = 200 gives 300, which is clamped to 255. Alpha comes from
	 * im1, and im2 must be at least im1's size.
	 */
	public static BufferedImage unblendImages(BufferedImage im1, BufferedImage im2) {
		BufferedImage result = new BufferedImage(im1.getWidth(), im1.getHeight(), getAdaptedBufferedImageType());
		for (int i = 0; i < im1.getWidth(); i++) {
			for (int j = 0; j < im1.getHeight(); j++) {
				Color c1 = new Color(im1.getRGB(i, j), true);
				Color c2 = new Color(im2.getRGB(i, j), true);
				int r = Math.max(0, Math.min(255, 2 * c1.getRed() - c2.getRed()));
				int g = Math.max(0, Math.min(255, 2 * c1.getGreen() - c2.getGreen()));
				int b = Math.max(0, Math.min(255, 2 * c1.getBlue() - c2.getBlue()));
				int a = c1.getAlpha();
				result.setRGB(i, j, new Color(r, g, b, a).getRGB());
			}
		}
		return result;
	}

	/**
	 * Sets the image type for every helper that creates images through this method, and it is the
	 * type that isAdapted and adapt test for. getTextImage and joinImages use TYPE_INT_ARGB
	 * directly rather than this method.
	 */
	public static int getAdaptedBufferedImageType() {
		return BufferedImage.TYPE_INT_ARGB;
	}

	/**
	 * Averages R, G and B, ignoring alpha, and rounds the result. A mean of 128 or more returns
	 * black, and below that returns white. Example: (200, 100, 50) averages 116.67, which rounds
	 * to 117, so the method returns white.
	 */
	public static Color getDistantColor(Color c) {
		int brightness = MathUtils.round((c.getRed() + c.getGreen() + c.getBlue()) / 3.0);
		if (brightness >= 128) {
			return Color.BLACK;
		}
		return Color.WHITE;
	}

	/**
	 * Each axis is scaled on its own and rounded. For example, 640x480 with factors 0.5 and 0.25
	 * becomes 320x120.
	 */
	public static Dimension scale(Dimension d, double wScale, double hScale) {
		int w = MathUtils.round(d.getWidth() * wScale);
		int h = MathUtils.round(d.getHeight() * hScale);
		return new Dimension(w, h);
	}

	/**
	 * BasicStroke centers the stroke on the path. Insetting the rectangle by half the thickness
	 * and shrinking it by the full thickness keeps the band inside width x height. Example:
	 * thickness 4 on 100x50 strokes a rectangle at (2,2) of size 96x46, covering pixels 0 to 100.
	 */
	public static void drawLineBorder(Graphics2D g2d, Color color, int thickness, int width, int height) {
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(thickness));
		g2d.drawRect(thickness / 2, thickness / 2, width - thickness, height - thickness);
	}

	/**
	 * Applies the same half-thickness inset as drawLineBorder, measured from (x, y) instead of the
	 * origin.
	 */
	public static void drawRectangle(Graphics2D g2d, Color color, int thickness, int x, int y, int width, int height) {
		g2d.setColor(color);
		g2d.setStroke(new BasicStroke(thickness));
		g2d.drawRect(x + thickness / 2, y + thickness / 2, width - thickness, height - thickness);
	}

	/**
	 * @throws UnexpectedError
	 *             if the image cannot be loaded
	 */
	public static BufferedImage requireAdaptedImage(String filePath) {
		// Catches every Exception, not only IOException, so runtime failures from ImageIO are also
		// turned into UnexpectedError. The cause's text is added to the message.
		try {
			return loadAdaptedImage(filePath);
		}
		catch (Exception e) {
			throw new UnexpectedError("Could not load the image file: '" + filePath + "': " + e.toString(), e);
		}
	}

	/**
	 * @throws UnexpectedError
	 *             if the image cannot be loaded
	 */
	public static BufferedImage requireAdaptedImage(InputStream in) {
		try {
			return loadAdaptedImage(in);
		}
		catch (Exception e) {
			throw new UnexpectedError("Could not load the image from the input stream: " + e.toString(), e);
		}
	}

	/**
	 * @throws UnexpectedError
	 *             if the image cannot be loaded
	 */
	public static BufferedImage requireAdaptedImage(File file) {
		try {
			return loadAdaptedImage(file);
		}
		catch (Exception e) {
			throw new UnexpectedError("Could not load the image file: '" + file + "': " + e.toString(), e);
		}
	}

	/**
	 * getBufferedImage avoids a copy when the input is already buffered. The output image is
	 * whatever the Rotation filter leaves in the context.
	 */
	public static BufferedImage rotate(BufferedImage image, int angleDegrees) {
		Rotation filter = new Rotation();
		filter.angleDegrees = angleDegrees;
		FilteringContext context = new FilteringContext().withImage(getBufferedImage(image));
		context = filter.execute(context);
		return context.getImage();
	}

	public static Image takePicture(Window parentWndow, Camera camera, boolean screenFlashEnabled) {
		// A one-element array lets the anonymous listener store the shot, because captured locals
		// must be effectively final.
		Image resultTab[] = new Image[1];
		MiscUtils.showBusyCursor(parentWndow, true);
		try {
			// The flash is a white, fully opaque glass pane on a modal, screen-sized, centered
			// dialog. DO_NOTHING_ON_CLOSE means only the listener can hide the dialog.
			if (screenFlashEnabled) {
				TranslucentGlassPane brighteningGlassPane = new TranslucentGlassPane();
				brighteningGlassPane.setOpacity(1);
				brighteningGlassPane.setBackground(Color.WHITE);
				JDialog brightWindow = new JDialog(parentWndow);
				brightWindow.setGlassPane(brighteningGlassPane);
				brighteningGlassPane.setVisible(true);
				brightWindow.setSize(Toolkit.getDefaultToolkit().getScreenSize());
				brightWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				brightWindow.setModal(true);
				brightWindow.setLocationRelativeTo(null);
				brightWindow.addWindowListener(new WindowAdapter() {
					@Override
					public void windowOpened(WindowEvent ev) {
						try {
							// Paints the white pane right away so the screen is already bright
							// when the camera shoots. Hiding the dialog in finally ends the modal
							// wait.
							brightWindow.getRootPane().paintImmediately(brightWindow.getRootPane().getVisibleRect());
							resultTab[0] = camera.shoot();
						}
						finally {
							brightWindow.setVisible(false);
						}
					}
				});
				// On a modal dialog, setVisible(true) blocks until the listener hides it. dispose
				// then frees the dialog's resources. Because shoot runs inside the listener here,
				// a failure in it does not reach this method, and null is returned.
				brightWindow.setVisible(true);
				brightWindow.dispose();
			}
			else {
				resultTab[0] = camera.shoot();
			}
		}
		finally {
			// Always resets the busy cursor, on both the flash and no-flash paths, even when
			// shooting fails.
			MiscUtils.showBusyCursor(parentWndow, false);
		}
		return resultTab[0];
	}

	/**
	 * The mapper is how the general overload asks for a canvas of the size it needs. The arrays
	 * keep the image and graphics the mapper creates, so this method can dispose the graphics and
	 * return the image afterwards. The new ARGB canvas stays transparent wherever nothing is
	 * drawn.
	 */
	public static BufferedImage scalePreservingRatio(Image image, int newWidth, int newHeight, boolean cutEmptySides, boolean boundArea, boolean cutBoundingOverflow, boolean smoothScale) {
		BufferedImage[] imageArray = new BufferedImage[1];
		Graphics2D[] graphicsArray = new Graphics2D[1];
		scalePreservingRatio(image, newWidth, newHeight, cutEmptySides, boundArea, cutBoundingOverflow, new Mapper<Dimension, Graphics2D>() {
			@Override
			public Graphics2D get(Dimension size) {
				BufferedImage image = new BufferedImage(size.width, size.height, getAdaptedBufferedImageType());
				imageArray[0] = image;
				Graphics2D graphics = image.createGraphics();
				graphicsArray[0] = graphics;
				if (smoothScale) {
					setSmoothScalingRenderingHints(graphics);
				}
				return graphics;
			}
		});
		graphicsArray[0].dispose();
		return imageArray[0];
	}

	/**
	 * Chooses one of four layouts. With boundArea, cutEmptySides is never read. With boundArea and
	 * cutBoundingOverflow, the output is exactly the box, and the source region comes from fitting
	 * the box inside the image. Otherwise the destination comes from scaleToBound and the output
	 * takes its size. Without boundArea, cutBoundingOverflow is never read, and the image is
	 * fitted inside the box. cutEmptySides then shrinks the output to the fitted size drawn at the
	 * origin; without it, the full box is kept.
	 */
	public static void scalePreservingRatio(Image image, int newWidth, int newHeight, boolean cutEmptySides, boolean boundArea, boolean cutBoundingOverflow, Mapper<Dimension, Graphics2D> graphicsAccessor) {
		Dimension imageSize = new Dimension(image.getWidth(null), image.getHeight(null));
		Dimension boxSize = new Dimension(newWidth, newHeight);
		Rectangle dstBounds;
		Dimension resultSize;
		Rectangle srcBounds;
		if (boundArea) {
			if (cutBoundingOverflow) {
				dstBounds = new Rectangle(boxSize);
				resultSize = boxSize;
				srcBounds = MathUtils.scaleToFitInside(boxSize, imageSize);
			}
			else {
				dstBounds = MathUtils.scaleToBound(imageSize, boxSize);
				resultSize = dstBounds.getSize();
				srcBounds = new Rectangle(imageSize);
			}
		}
		else {
			if (cutEmptySides) {
				dstBounds = new Rectangle(MathUtils.scaleToFitInside(imageSize, boxSize).getSize());
				resultSize = dstBounds.getSize();
				srcBounds = new Rectangle(imageSize);
			}
			else {
				dstBounds = MathUtils.scaleToFitInside(imageSize, boxSize);
				resultSize = boxSize;
				srcBounds = new Rectangle(imageSize);
			}
		}
		// drawImage takes corner coordinates with the second corner exclusive, so each rectangle
		// becomes x to x + width.
		int dx1 = dstBounds.x;
		int dy1 = dstBounds.y;
		int dx2 = dstBounds.x + dstBounds.width;
		int dy2 = dstBounds.y + dstBounds.height;
		int sx1 = srcBounds.x;
		int sy1 = srcBounds.y;
		int sx2 = srcBounds.x + srcBounds.width;
		int sy2 = srcBounds.y + srcBounds.height;
		// graphicsAccessor is called exactly once, with the final output size, and the caller owns
		// the returned Graphics2D, including disposing it.
		Graphics2D g = graphicsAccessor.get(resultSize);
		g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}

	/**
	 * Passes boundArea and cutBoundingOverflow as false, so only the fit-inside layouts apply.
	 */
	public static BufferedImage scalePreservingRatio(Image image, int newWidth, int newHeight, boolean cutEmptySides, boolean smoothScale) {
		return scalePreservingRatio(image, newWidth, newHeight, cutEmptySides, false, false, smoothScale);
	}

	public static Dimension getSize(Image image) {
		return new Dimension(image.getWidth(null), image.getHeight(null));
	}

	public static BufferedImage getScreenShot(Component c) {
		// A component with no parent may never have been laid out and can report a 0x0 size, which
		// the BufferedImage constructor rejects. addNotify, sizing to the preferred size and
		// validate give it real bounds before painting. A parented component is captured at its
		// current size.
		if (c.getParent() == null) {
			c.addNotify();
			c.setSize(c.getPreferredSize());
			c.validate();
		}
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), getAdaptedBufferedImageType());
		Graphics2D g = image.createGraphics();
		c.paint(g);
		g.dispose();
		return image;
	}

	public static BufferedImage getTextImage(String text, int fontSize, Color color) {
		Font font = new Font("SansSerif", Font.PLAIN, fontSize);
		return getTextImage(text, font, color);
	}

	public static BufferedImage getTextImage(String text, Font font, Color color) {
		// Replaces empty text with a single space so the text handed to splitLines is never empty.
		if (text.length() == 0) {
			text = " ";
		}
		List<BufferedImage> lineImages = new ArrayList<BufferedImage>();
		String[] lines = TextUtils.splitLines(text);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// A throwaway 1x1 graphics is used only to measure the line; the real canvas is made
			// once the size is known.
			Graphics2D g2d = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			g2d.setFont(font);
			FontMetrics fontMetrics = g2d.getFontMetrics();
			int spacing = fontMetrics.stringWidth(" ");
			int spacingAboveLine = (i == 0) ? spacing : 0;
			int spacingUnderLine = (i == lines.length - 1) ? spacing : 0;
			int width = fontMetrics.stringWidth(line) + 2 * spacing;
			int height = fontMetrics.getHeight() + spacingAboveLine + spacingUnderLine;
			g2d.dispose();
			BufferedImage singleLineImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			g2d = singleLineImage.createGraphics();
			g2d.setFont(font);
			fontMetrics = g2d.getFontMetrics();
			g2d.setColor(color);
			// drawString takes the baseline, so the ascent is added below the top padding.
			g2d.drawString(line, spacing, spacingAboveLine + fontMetrics.getAscent());
			g2d.dispose();
			lineImages.add(singleLineImage);
		}
		if (lineImages.size() == 1) {
			return lineImages.get(0);
		}
		// Multiple lines are stacked with no gap and left-aligned, so the result is as wide as the
		// widest line image.
		int spacing = 0;
		return joinImages(lineImages, false, spacing, false);
	}

	public static BufferedImage scaleToWidth(BufferedImage image, int width) {
		// The height is derived from the aspect ratio. For example, 800x600 scaled to width 400
		// has a ratio of 1.333, which gives height 300. getScaledInstance does not return a
		// BufferedImage, so getBufferedImage copies the result into the adapted type.
		double imageWidthOverHeightRatio = (double) image.getWidth() / (double) image.getHeight();
		image = getBufferedImage(image.getScaledInstance(width, MathUtils.round(width / imageWidthOverHeightRatio), Image.SCALE_SMOOTH));
		return image;
	}

	public static BufferedImage scaleToHeight(BufferedImage image, int height) {
		double imageWidthOverHeightRatio = (double) image.getWidth() / (double) image.getHeight();
		image = getBufferedImage(image.getScaledInstance(MathUtils.round(height * imageWidthOverHeightRatio), height, Image.SCALE_SMOOTH));
		return image;
	}

	public static void drawSmoothlyScaled(Graphics2D g, Image image, int x, int y, int w, int h) {
		// Only the rendering hints are saved and restored. The caller's Graphics2D keeps its own
		// hints, and the smoothing applies to this one draw.
		RenderingHints renderingHintsBackup = g.getRenderingHints();
		setSmoothScalingRenderingHints(g);
		g.drawImage(image, x, y, w, h, null);
		g.setRenderingHints(renderingHintsBackup);
	}

	public static void setSmoothScalingRenderingHints(Graphics2D g) {
		// These hints are left on g, and nothing here restores them.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public static int getBrightness(Color color) {
		// Rounded mean of R, G and B in the range 0 to 255, with alpha ignored. It uses the same
		// formula as the test in getDistantColor.
		return MathUtils.round((color.getRed() + color.getGreen() + color.getBlue()) / 3.0);
	}

	/**
	 * True only for a BufferedImage whose type is exactly the adapted type. Images of any other
	 * type, custom types included, return false.
	 */
	public static boolean isAdapted(Image image) {
		if (image instanceof BufferedImage == false) {
			return false;
		}
		BufferedImage bufferedImage = (BufferedImage) image;
		if (bufferedImage.getType() != getAdaptedBufferedImageType()) {
			return false;
		}
		return true;
	}

	/**
	 * May return the caller's own instance, so changing the result can change the input. Every
	 * other image is copied.
	 */
	public static BufferedImage adapt(Image image) {
		if (isAdapted(image)) {
			return (BufferedImage) image;
		}
		return copy(image);
	}

	public static BufferedImage copy(Image image) {
		return copy(image, getAdaptedBufferedImageType());
	}

	/**
	 * Size is read with a null observer. An image that does not yet know its size reports -1,
	 * which the BufferedImage constructor rejects.
	 */
	public static BufferedImage copy(Image image, int imageType) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return result;
	}

	public static BufferedImage loadAdaptedImage(InputStream in) throws IOException {
		try {
			// ImageIO.read returns null when no registered reader recognizes the data. That null
			// becomes an IOException, which the catch below wraps again, giving the message "Error
			// while loading image: Failed to read the image format". This overload leaves the
			// stream open.
			BufferedImage result = ImageIO.read(in);
			if (result == null) {
				throw new IOException("Failed to read the image format");
			}
			return adapt(result);
		}
		catch (IOException e) {
			throw new IOException("Error while loading image: " + e.getMessage(), e);
		}
	}

	public static BufferedImage loadAdaptedImage(File file) throws IOException {
		// A FileNotFoundException from opening the file happens outside the try, so it propagates
		// without the file-name prefix. The stream is closed in finally, and any failure while
		// closing is ignored.
		FileInputStream in = new FileInputStream(file);
		try {
			return loadAdaptedImage(in);
		}
		catch (IOException e) {
			throw new IOException("File '" + file + "': " + e.getMessage(), e);
		}
		finally {
			try {
				in.close();
			}
			catch (Exception e) {// ignored
			}
		}
	}

	public static BufferedImage loadAdaptedImage(String filePath) throws IOException {
		return loadAdaptedImage(new File(filePath));
	}

	/**
	 * Accepts decimal "r,g,b" first; for example, "255,128,0" gives that color. Any failure falls
	 * back to hex through Color.decode with a 0x prefix. Failures include too few parts, a
	 * non-number such as " 128" with a space, and a component outside 0 to 255. "FF8000" decodes
	 * to the same orange. If the hex parse also fails, its NumberFormatException propagates. The
	 * returned object is always a Color.
	 */
	public static Object stringToColor(String s) {
		try {
			String[] rgb = s.split(",");
			return new Color(Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
		}
		catch (Exception e) {
			return Color.decode("0x" + s);
		}
	}

	/**
	 * Writes the decimal form that stringToColor reads first. Alpha is dropped.
	 */
	public static String toString(Color c) {
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue();
	}

	/**
	 * Draws a border of the required color around a copy of the specified image
	 * 
	 * @return a new image made of the original image surrounded by a border of the specified color
	 */
	public static BufferedImage addLineBorder(Image image, Color color, int thickness) {
		// The output grows by twice the thickness on each axis; for example, 100x50 with thickness
		// 4 becomes 108x58. The image is drawn inset by the thickness. drawLineBorder then strokes
		// over the outer band, so for even thicknesses the border does not cover the image.
		BufferedImage result = new BufferedImage(image.getWidth(null) + 2 * thickness, image.getHeight(null) + 2 * thickness, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		g2d.drawImage(image, thickness, thickness, null);
		drawLineBorder(g2d, color, thickness, result.getWidth(), result.getHeight());
		g2d.dispose();
		return result;
	}

	public static BufferedImage removeTransparency(Image image, Color replacingColor) {
		BufferedImage result = new BufferedImage(image.getWidth(null), image.getHeight(null), ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		// The bgcolor argument of drawImage fills transparent areas with replacingColor. The
		// output keeps the ARGB type, but it is opaque wherever replacingColor is opaque.
		g.drawImage(image, 0, 0, replacingColor, null);
		g.dispose();
		return result;
	}

	/**
	 * Changes the given image in place. The text is rendered, fitted inside an image-sized canvas
	 * with smooth scaling, and drawn over the image at the origin.
	 */
	public static void annotateImage(BufferedImage image, String text, int fontSize, Color fontColor) {
		Graphics2D g2d = image.createGraphics();
		BufferedImage annotationImage = ImageUtils.getTextImage(text, fontSize, fontColor);
		annotationImage = getBufferedImage(ImageUtils.scalePreservingRatio(
				annotationImage, image.getWidth(), image.getHeight(), false, true
				));
		g2d.drawImage(annotationImage, 0, 0, null);
		g2d.dispose();
	}

	public static Image addDisabledEffect(Image image) {
		Saturation filter = new Saturation();
		filter.amount = 0;
		// getBufferedImage does not copy an image that is already buffered. The Saturation filter
		// runs with amount 0, through filter().
		return filter(new FilteringContext().withImage(getBufferedImage(image)), filter).getImage();
	}

	public static Image addActivatedEffect(Image image) {
		image = getBufferedImage(image);
		ContrastAndBrightness filter = new ContrastAndBrightness();
		filter.brightnessCompensation = 20;
		filter.contrastCompensation = 0;
		// The ContrastAndBrightness filter runs with brightnessCompensation 20 and no contrast
		// change.
		return filter(new FilteringContext().withImage(getBufferedImage(image)), filter).getImage();
	}

	public static Color getGrayScale(Color color) {
		// The sum is divided as integers before Math.round, so the average is truncated. For
		// example, (200, 100, 50) gives gray 116. Alpha is dropped, so the result is opaque.
		int grayScaleComponent = Math.round((color.getRed() + color.getGreen() + color.getBlue()) / 3);
		return new Color(grayScaleComponent, grayScaleComponent, grayScaleComponent);
	}

	/**
	 * Compares sizes, then the default ARGB value of each pixel, and stops at the first
	 * difference. Images of different types with the same pixel values compare as equal.
	 */
	public static boolean equals(BufferedImage img1, BufferedImage img2) {
		if (img1.getWidth(null) == img2.getWidth(null) && img1.getHeight(null) == img2.getHeight(null)) {
			for (int x = 0; x < img1.getWidth(null); x++) {
				for (int y = 0; y < img1.getHeight(null); y++) {
					if (img1.getRGB(x, y) != img2.getRGB(x, y)) {
						return false;
					}
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	public static void assertImagesEquals(BufferedImage image1, BufferedImage image2) {
		if (!equals(image1, image2)) {
			// The message includes both sizes and a full pixel dump, so its length grows with the
			// pixel count.
			throw new RuntimeException("Images differ::\n" + "image1(" + image1.getWidth() + "x" + image1.getHeight() + "):\n" + imageToText(image1) + "\n" + "image2(" + image2.getWidth() + "x" + image2.getHeight() + "):\n" + imageToText(image2));
		}
	}

	/**
	 * Writes pixels row by row. Each pixel is its ARGB value as a signed decimal int after a tab,
	 * and each row ends with a newline.
	 */
	public static String imageToText(BufferedImage image) {
		StringBuilder result = new StringBuilder();
		for (int y = 0; y < image.getHeight(null); y++) {
			for (int x = 0; x < image.getWidth(null); x++) {
				result.append("\t" + image.getRGB(x, y));
			}
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * @return an empty list if the camera does not provide any format or if the formats cannot be retrieved
	 */
	public static List<FrameFormat> getSortedPhotoFormats(Camera camera) {
		// The formats are copied into an ArrayList so they can be sorted by FrameFormat's natural
		// order. Any failure, including one during the sort, gives the immutable empty list, so
		// callers must not add to the returned list.
		List<FrameFormat> result;
		try {
			result = new ArrayList<FrameFormat>(camera.getPhotoFormats());
			Collections.sort(result);
		}
		catch (Exception e) {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * @return an empty list if the camera does not provide any format or if the formats cannot be retrieved
	 */
	public static List<FrameFormat> getSortedVideoFormats(Camera camera) {
		List<FrameFormat> result;
		try {
			result = new ArrayList<FrameFormat>(camera.getVideoFormats());
			Collections.sort(result);
		}
		catch (Exception e) {
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * @return the first sorted video format that is wider than 600 pixels ; if there is none, the last sorted format is returned ; returns null if no video
	 *         format exists
	 */
	public static FrameFormat getBestAvailableVideoFormat(Camera camera) {
		// Example: widths sorted as 320, 640, 1280 give 640, while 160, 320 give 320.
		List<FrameFormat> formats = getSortedVideoFormats(camera);
		if (formats.size() > 0) {
			for (FrameFormat format : formats) {
				if (format.getWidth() > 600) {
					return format;
				}
			}
			return formats.get(formats.size() - 1);
		}
		return null;
	}

	public static FrameFormat getBiggestAvailablePhotoFormat(Camera camera) {
		// Uses the photo formats, in natural order.
		List<FrameFormat> formats = getSortedPhotoFormats(camera);
		if (formats.size() > 0) {
			return formats.get(formats.size() - 1);
		}
		return null;
	}

	public static BufferedImage joinImages(List<? extends Image> images, boolean horizontallyElseVertically) {
		return joinImages(images, horizontallyElseVertically, 0, false);
	}

	/**
	 * The first pass sums sizes along the joining axis, adding spacing only between images, and
	 * keeps the largest size across it. Example: horizontal widths 10 and 20 with spacing 5 give
	 * width 35. An empty list makes a 0x0 size, which the BufferedImage constructor rejects.
	 */
	public static BufferedImage joinImages(List<? extends Image> images, boolean horizontallyElseVertically, int spacing, boolean centerAlignment) {
		int resultWidth = 0;
		int resultHeight = 0;
		for (int i = 0; i < images.size(); i++) {
			Image image = images.get(i);
			if (horizontallyElseVertically) {
				if (i > 0) {
					resultWidth += spacing;
				}
				resultWidth += image.getWidth(null);
				resultHeight = Math.max(resultHeight, image.getHeight(null));
			}
			else {
				if (i > 0) {
					resultHeight += spacing;
				}
				resultHeight += image.getHeight(null);
				resultWidth = Math.max(resultWidth, image.getWidth(null));
			}
		}
		BufferedImage result = new BufferedImage(resultWidth, resultHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		int x = 0;
		int y = 0;
		// Without centerAlignment the cross coordinate stays 0, so images line up at the top or
		// left. With it, each image is offset by half the spare space, rounded.
		for (Image image : images) {
			if (horizontallyElseVertically) {
				if (centerAlignment) {
					y = Math.round((resultHeight - image.getHeight(null)) / 2f);
				}
				g.drawImage(image, x, y, null);
				x += image.getWidth(null) + spacing;
			}
			else {
				if (centerAlignment) {
					x = Math.round((resultWidth - image.getWidth(null)) / 2f);
				}
				g.drawImage(image, x, y, null);
				y += image.getHeight(null) + spacing;
			}
		}
		g.dispose();
		return result;
	}

	public static List<BufferedImage> splitImage(BufferedImage image, int slices, boolean horizontallyElseVertically, boolean sharedMemory) {
		List<BufferedImage> result = new ArrayList<BufferedImage>();
		// Slice size uses integer division, so leftover pixels at the right or bottom are left
		// out. Example: width 10 with 3 slices gives width-3 slices at x = 0, 3 and 6, and column
		// 9 is dropped. Zero slices gives an empty list.
		for (int i = 0; i < slices; i++) {
			int w, h, x, y;
			if (horizontallyElseVertically) {
				w = image.getWidth() / slices;
				h = image.getHeight();
				x = i * w;
				y = 0;
			}
			else {
				w = image.getWidth();
				h = image.getHeight() / slices;
				x = 0;
				y = i * h;
			}
			// getSubimage shares the parent's raster, so writing to the slice writes to the
			// original. When sharedMemory is false, the slice is copied into the adapted type.
			BufferedImage subImage = image.getSubimage(x, y, w, h);
			if (!sharedMemory) {
				subImage = copy(subImage);
			}
			result.add(subImage);
		}
		return result;
	}

	public static BufferedImage getOverflowingSubImage(BufferedImage inputImage, int x, int y, int width, int height) {
		BufferedImage result = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g = result.createGraphics();
		// Shifting the input by (-x, -y) makes the requested region start at the origin. Parts of
		// the region outside the input stay transparent; for example, x = -10 leaves a 10-pixel
		// transparent band on the left.
		g.drawImage(inputImage, -x, -y, null);
		g.dispose();
		return result;
	}

	public static BufferedImage changeBrightnessAndContrast(BufferedImage bufferedImage, int brightnessCompensation, int contrastCompensation, Color contrastPivot) {
		// When both compensations are zero, the same instance is returned, not a copy.
		if (brightnessCompensation == 0 && contrastCompensation == 0) {
			return bufferedImage;
		}
		ContrastAndBrightness filter = new ContrastAndBrightness();
		filter.brightnessCompensation = brightnessCompensation;
		filter.contrastCompensation = contrastCompensation;
		return filter.execute(new FilteringContext().withImage(bufferedImage)).getImage();
	}

	public static BufferedImage addRealisticPaperEffect(BufferedImage image) {
		return DropShadow.add(image);
	}

	public static BufferedImage addRealisticPaperEffect2(BufferedImage image) {
		// One amount drives both the darkening and the lighting strength, so changing it changes
		// both.
		int amount = 50;
		// Darkening filter ::
		ContrastAndBrightness shadowFilter = new ContrastAndBrightness();
		shadowFilter.brightnessCompensation = -amount;
		shadowFilter.contrastCompensation = 0;
		// Lighting filter ::
		Lighting lightFilter = new Lighting();
		lightFilter.x = +0.2;
		lightFilter.y = +0.2;
		lightFilter.radius = 2;
		lightFilter.amount = amount;
		lightFilter.concentration = 50;
		// Combined filter ::
		return filter(new FilteringContext().withImage(image), shadowFilter, lightFilter).getImage();
	}

	/**
	 * 
	 * @throws StandardError
	 *             if something went wrong
	 */
	public static void saveInExtensionFormat(BufferedImage image, File file) {
		// A null or blank extension is rejected, and the message lists IMAGE_EXTENSIONS. ImageIO
		// returning false means it has no writer for that format name. Both failures, and any
		// IOException, become StandardError.
		String extension = FileUtils.getFileNameExtension(file.getName());
		if (extension == null || extension.trim().length() == 0) {
			throw new StandardError("The image file extension was not specified. Expected: " + Arrays.toString(IMAGE_EXTENSIONS));
		}
		try {
			if (!ImageIO.write(image, extension, file)) {
				throw new StandardError("Failed to write the image in the specified format: '" + extension + "'");
			}
		}
		catch (IOException e) {
			throw new StandardError(e.toString(), e);
		}
	}

	public static Color getMiddleColor(Color c1, Color c2) {
		// Each channel is averaged and truncated, and alpha is dropped. Example: pure red and pure
		// blue give (127, 0, 127).
		return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2, (c1.getBlue() + c2.getBlue()) / 2);
	}

	public static boolean isNullImage(BufferedImage image) {
		// True for any image with an area of exactly one pixel, not only for NULL_IMAGE.
		return image.getWidth() * image.getHeight() == 1;
	}

	/**
	 * 
	 * @return the RGB distance ratio, between 0 and 1
	 */
	public static float getColorDistanceRatio(Color color1, Color color2) {
		// Divides the sum of the channel differences by the largest possible sum, 765. Black
		// against white gives 1, and (255, 0, 0) against black gives 0.333. Alpha is ignored.
		return (float) (Math.abs(color1.getRed() - color2.getRed()) + Math.abs(color1.getGreen() - color2.getGreen()) + Math.abs(color1.getBlue() - color2.getBlue())) / (255f + 255f + 255f);
	}

	/**
	 * @param hsb1
	 *            - {hue, saturation, brightness}
	 * @param hsb2
	 *            - {hue, saturation, brightness}
	 * 
	 * @return the average component distance
	 */
	public static float getColorDistanceRatio(float[] hsb1, float[] hsb2) {
		// Reads indices 0 to 2 of each array, so both arrays need at least three entries.
		return (Math.abs(hsb1[0] - hsb2[0]) + Math.abs(hsb1[1] - hsb2[1]) + Math.abs(hsb1[2] - hsb2[2])) / 3f;
	}

	/**
	 * 
	 * @param color1Ratio
	 *            - expected between 0 and 1
	 */
	public static Color blendColors(Color color1, Color color2, double color1Ratio) {
		// Each channel, alpha included, is mixed linearly and rounded. Example: ratio 0.25 with
		// reds 200 and 100 gives 50 + 75 = 125. Ratios outside 0 to 1 can produce components
		// outside 0 to 255, which the Color constructor rejects.
		double color2Ratio = 1.0 - color1Ratio;
		int red = (int) Math.round(color1.getRed() * color1Ratio + color2.getRed() * color2Ratio);
		int green = (int) Math.round(color1.getGreen() * color1Ratio + color2.getGreen() * color2Ratio);
		int blue = (int) Math.round(color1.getBlue() * color1Ratio + color2.getBlue() * color2Ratio);
		int alpha = (int) Math.round(color1.getAlpha() * color1Ratio + color2.getAlpha() * color2Ratio);
		return new Color(red, green, blue, alpha);
	}

	public static void drawPreservingRatio(Graphics2D g2d, Image image, double x, double y, double width, double height, boolean smmoothScale) {
		// g2d is left translated by (x, y) after the call, and with the smoothing hints set when
		// smmoothScale is true. The fitted bounds are computed in the translated space, then
		// rounded to ints for drawImage.
		g2d.translate(x, y);
		Point2D.Double imageSize = new Point2D.Double(image.getWidth(null), image.getHeight(null));
		Point2D.Double drawAreaSizeSize = new Point2D.Double(width, height);
		Rectangle2D.Double drawBounds = MathUtils.scaleToFitInside(imageSize, drawAreaSizeSize);
		if (smmoothScale) {
			setSmoothScalingRenderingHints(g2d);
		}
		g2d.drawImage(image, MathUtils.round(drawBounds.x), MathUtils.round(drawBounds.y), MathUtils.round(drawBounds.width), MathUtils.round(drawBounds.height), null);
	}

	public static BufferedImage flipHorizontally(BufferedImage image) {
		// A new context is built around the given image, with no copy made first.
		return new HorizontalFlip().execute(new FilteringContext().withImage(image)).getImage();
	}

}
