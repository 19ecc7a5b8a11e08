/*
 * Exercises IdPhotoProject end to end on a generated photograph. It covers the scaled view with
 * its face frame, the print previews, colour adjustments, cell size conformity, PDF export, saving
 * and loading, and the form that IdPhotoUI builds, and it also tests FaceFrame, BoundingBox and
 * Temperature2 directly. Photographs are PNG files in a JUnit temporary folder, and helper methods
 * average or search pixels so that assertions rest on colours rather than on exact images.
 */
package com.valvivan.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.filter.BoundingBox;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.image.filter.Temperature2;
import com.valvivan.application.util.DoubleDimension;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.draw.FaceFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The photo program's jobs through IdPhotoProject as its window uses it.
 */
public class IdPhotoProjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Draws a flat blue-grey picture with a skin-toned oval at a third of its width and a quarter
	 * of its height; for 640 by 480 that is an oval 213 wide and 240 high at (213, 120). The fixed
	 * file name allows only one call per test, because newFile refuses an existing name.
	 */
	private File writePhotograph(int width, int height) throws IOException {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(100, 120, 140));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(230, 190, 150));
		g.fillOval(width / 3, height / 4, width / 3, height / 2);
		g.dispose();
		File file = folder.newFile("photo.png");
		ImageIO.write(picture, "png", file);
		return file;
	}

	private IdPhotoProject projectWithPhotograph() throws IOException {
		IdPhotoProject project = new IdPhotoProject();
		project.setPhotographFromFile(writePhotograph(640, 480));
		return project;
	}

	/**
	 * Averages each channel over all pixels using long sums, and the division truncates, so sums
	 * of 301 over 2 pixels give 150.
	 */
	private static Color average(Image image) {
		BufferedImage buffered = ImageUtils.getBufferedImage(image);
		long[] sums = new long[3];
		for (int x = 0; x < buffered.getWidth(); x++) {
			for (int y = 0; y < buffered.getHeight(); y++) {
				Color color = new Color(buffered.getRGB(x, y));
				sums[0] += color.getRed();
				sums[1] += color.getGreen();
				sums[2] += color.getBlue();
			}
		}
		int count = buffered.getWidth() * buffered.getHeight();
		return new Color((int) (sums[0] / count), (int) (sums[1] / count), (int) (sums[2] / count));
	}

	@Test
	public void photographFromFileShowsWithItsRedFaceFrame() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		// The 640 by 480 photograph is expected to be scaled to 500 by 375, which keeps its 4:3
		// shape (both sides times 0.78125).
		BufferedImage framed = project.getPhotographWithFaceFrame();
		assertEquals(500, framed.getWidth());
		assertEquals(375, framed.getHeight());
		// A frame with a 35:45 width-to-height ratio gives the bounds the project is expected to
		// draw. The pixel two to the left of its left edge at mid-height must be red, while the
		// pixel at (5, 5) keeps the background colour.
		FaceFrame frame = new FaceFrame();
		frame.setWidthOverHeightRatio(35.0 / 45.0);
		Rectangle bounds = frame.getBounds(500, 375);
		assertEquals(Color.RED.getRGB(), framed.getRGB(bounds.x - 2, bounds.y + bounds.height / 2));
		assertEquals(new Color(100, 120, 140).getRGB(), framed.getRGB(5, 5));
	}

	@Test
	public void unreadableFileIsAnError() throws Exception {
		// An empty file named .png must fail with an IOException about the image format.
		File text = folder.newFile("not-a-picture.png");
		try {
			new IdPhotoProject().setPhotographFromFile(text);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Failed to read the image format"));
		}
	}

	@Test
	public void previewsHaveThePaperSizeAndItsShadow() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		BufferedImage preview = ImageUtils.getBufferedImage(project.getPrintPreview());
		// A6 at 72 dpi is 298x420, landscape here, on a shadow 4% of its shorter side
		assertEquals(420 + 2 * 12, preview.getWidth());
		assertEquals(298 + 2 * 12, preview.getHeight());
		// The outer corner of the shadow margin is fully transparent, and just inside the margin,
		// at (13, 13), the paper is white.
		assertEquals(0, new Color(preview.getRGB(0, 0), true).getAlpha());
		assertEquals(Color.WHITE.getRGB(), preview.getRGB(12 + 1, 12 + 1));
		// Without a photograph the detailed preview cannot be built and throws
		// IllegalStateException.
		BufferedImage detailed = ImageUtils.getBufferedImage(project.getDetailedPrintPreview());
		assertEquals(1748 + 2 * 50, detailed.getWidth());
		try {
			new IdPhotoProject().getDetailedPrintPreview();
			fail();
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void adjustmentsChangeTheSheet() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		Color before = average(project.getPrintPreview());
		// A temperature of 40 is expected to raise the average red and lower the average blue.
		// Temperature returns to 0 before brightness is set, so the rise in green comes from
		// brightness alone.
		project.setTemperature(40);
		Color warmer = average(project.getPrintPreview());
		assertTrue(warmer.getRed() > before.getRed() && warmer.getBlue() < before.getBlue());
		project.setTemperature(0);
		project.setBrightness(30);
		Color brighter = average(project.getPrintPreview());
		assertTrue(brighter.getGreen() > before.getGreen());
	}

	@Test
	public void conformityFollowsTheStandardCellSize() throws Exception {
		IdPhotoProject project = new IdPhotoProject();
		// By default the conformity image contains the colour of Color.GREEN.darker(). With a 50
		// by 60 standard it contains pure red, and the printed cell's area is expected to be below
		// 3000. A 10 by 13 standard instead gives a printed area above 130.
		assertTrue(hasColor(project.getCellSizeConformityImage(), Color.GREEN.darker()));
		project.setStandardCellSizeMillimeters(new DoubleDimension(50, 60));
		assertTrue(hasColor(project.getCellSizeConformityImage(), Color.RED));
		DoubleDimension printed = project.getCellSizeMillimeters();
		assertTrue("too small", printed.getWidth() * printed.getHeight() < 50 * 60);
		project.setStandardCellSizeMillimeters(new DoubleDimension(10, 13));
		printed = project.getCellSizeMillimeters();
		assertTrue("too big", printed.getWidth() * printed.getHeight() > 10 * 13);
	}

	/**
	 * Returns true at the first pixel equal to the colour, alpha included, scanning column by
	 * column.
	 */
	private static boolean hasColor(Image image, Color color) {
		BufferedImage buffered = ImageUtils.getBufferedImage(image);
		for (int x = 0; x < buffered.getWidth(); x++) {
			for (int y = 0; y < buffered.getHeight(); y++) {
				if (buffered.getRGB(x, y) == color.getRGB()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void pdfExportHoldsTheSheet() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		File pdf = new File(folder.getRoot(), "sheet.pdf");
		// The exported PDF must have one page carrying exactly one image XObject, with a media box
		// 297.6 points wide, give or take 0.1.
		project.exportPDF(pdf);
		try (PDDocument document = PDDocument.load(pdf)) {
			assertEquals(1, document.getNumberOfPages());
			int images = 0;
			for (COSName name : document.getPage(0).getResources().getXObjectNames()) {
				if (document.getPage(0).getResources().getXObject(name) instanceof PDImageXObject) {
					images++;
				}
			}
			assertEquals(1, images);
			assertEquals(297.6, document.getPage(0).getMediaBox().getWidth(), 0.1);
		}
	}

	@Test
	public void savedProjectLoadsBack() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		// Column count and standard cell size are set before saving, so loading must restore them
		// along with the raw photograph, which is 640 wide.
		project.setMosaicColumnCount(3);
		project.setStandardCellSizeMillimeters(new DoubleDimension(40, 50));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		project.save(out);
		IdPhotoProject loaded = new IdPhotoProject();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(640, loaded.getRawPhotograph().getWidth(null));
		assertEquals(3, loaded.getMosaicColumnCount());
		assertEquals(40, loaded.getStandardCellSizeMillimeters().getWidth(), 0);
		assertTrue(loaded.getPrintPreview() != null);
	}

	/**
	 * Set only by the readObject of OtherObject, so it stays false unless that object is
	 * deserialized.
	 */
	static boolean otherObjectRead;

	static class OtherObject implements Serializable {
		private void readObject(ObjectInputStream in) {
			otherObjectRead = true;
		}
	}

	@Test
	public void aFileWithAnotherObjectIsRefusedUnread() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream holds a serialized OtherObject rather than a project. load must throw
		// UnexpectedError without building that object, which leaves the flag false.
		new ObjectOutputStream(out).writeObject(new OtherObject());
		try {
			new IdPhotoProject().load(new ByteArrayInputStream(out.toByteArray()));
			fail("loaded");
		} catch (UnexpectedError expected) {
			assertFalse(otherObjectRead);
		}
	}

	@Test
	public void windowShowsThePicturesAsPictures() throws Exception {
		IdPhotoProject project = projectWithPhotograph();
		// A one-element array lets the lambda, which runs on the event thread, hand its count
		// back.
		int[] imageViews = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			// invokeAndWait builds the form on the event dispatch thread and waits for it.
			Component form = IdPhotoUI.RENDERER.createForm(project);
			imageViews[0] = countImageViews(form);
		});
		// the photograph with its face frame, the print preview and the conformity image
		assertEquals(3, imageViews[0]);
	}

	private static int countImageViews(Component component) {
		// Matches by class name, because the view class is nested in ImageViewPlugin and not
		// referenced here. The method counts this component and then recurses into its children.
		int result = component.getClass().getName().endsWith("ImageViewPlugin$ImageView") ? 1 : 0;
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				result += countImageViews(child);
			}
		}
		return result;
	}

	@Test
	public void faceFrameCropsItsBounds() {
		FaceFrame frame = new FaceFrame();
		frame.setHorizontalOffsetRatio(0.1);
		// With a horizontal offset ratio of 0.1 on a 640 by 480 picture, the frame is expected at
		// (272, 96), 224 wide and 288 high, and inside the picture.
		Rectangle bounds = frame.getBounds(640, 480);
		assertEquals(new Rectangle(272, 96, 224, 288), bounds);
		assertFalse(frame.isOutOfbounds(640, 480));
		BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB);
		// Marking the frame's top-left pixel blue shows that the crop starts exactly there,
		// because the cropped image's pixel (0, 0) must be blue.
		picture.setRGB(272, 96, Color.BLUE.getRGB());
		BufferedImage cropped = frame.crop(picture);
		assertEquals(224, cropped.getWidth());
		assertEquals(Color.BLUE.getRGB(), cropped.getRGB(0, 0));
		// A vertical offset ratio of 0.3 moves the frame past the edge of the picture.
		frame.setVerticalOffsetRatio(0.3);
		assertTrue(frame.isOutOfbounds(640, 480));
	}

	@Test
	public void boundingBoxFitsTheImageAsAsked() {
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 200, 100);
		g.dispose();
		// Fitting the 200 by 100 green image to the width of a 100 by 100 box scales it to 100 by
		// 50. The box then keeps transparent bands above and below, so (50, 5) is transparent and
		// the centre is green.
		BoundingBox box = new BoundingBox();
		box.width = 100;
		box.height = 100;
		box.scaleToWidth = true;
		box.scaleToHeight = false;
		BufferedImage toWidth = box.execute(new FilteringContext().withImage(image)).getImage();
		assertEquals(100, toWidth.getWidth());
		assertEquals(100, toWidth.getHeight());
		assertEquals(0, new Color(toWidth.getRGB(50, 5), true).getAlpha());
		assertEquals(Color.GREEN.getRGB(), toWidth.getRGB(50, 50));
		// cutEmptySides removes those bands, which leaves a height of 50.
		box.cutEmptySides = true;
		assertEquals(50, box.execute(new FilteringContext().withImage(image)).getImage().getHeight());
		box.scaleToWidth = false;
		box.scaleToHeight = true;
		box.cutEmptySides = false;
		// Fitting to the height instead leaves green at (0, 0), so no transparent band starts at
		// that corner.
		BufferedImage toHeight = box.execute(new FilteringContext().withImage(image)).getImage();
		assertEquals(Color.GREEN.getRGB(), toHeight.getRGB(0, 0));
	}

	@Test
	public void temperatureWarmsAndCools() {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, new Color(100, 100, 100).getRGB());
		image.setRGB(1, 1, new Color(250, 100, 5).getRGB());
		Temperature2 filter = new Temperature2();
		// A change of 20 adds 20 to red and takes 20 from blue, leaving green unchanged. So (100,
		// 100, 100) becomes (120, 100, 80), and (250, 100, 5) is clamped to (255, 100, 0); a
		// change of -20 does the reverse.
		filter.temperatureChange = 20;
		BufferedImage warm = filter.execute(new FilteringContext().withImage(image)).getImage();
		assertEquals(new Color(120, 100, 80), new Color(warm.getRGB(0, 0)));
		assertEquals(new Color(255, 100, 0), new Color(warm.getRGB(1, 1)));
		filter.temperatureChange = -20;
		assertEquals(new Color(80, 100, 120), new Color(filter.execute(new FilteringContext().withImage(image)).getImage().getRGB(0, 0)));
	}
}
