/*
 * Exercises printing of an ID photo sheet through the CUPS queue named PDF_File, both end to end
 * and through PrintingManager directly. The end-to-end test builds a picture, loads it into an
 * IdPhotoProject, prints it and polls the PDF that the queue writes. The other tests check the
 * queue's paper list, the job listener's error and wait state, and the sheet's placement with
 * margins, comparing an in-memory page with the PDF rendered back through PDFBox. The last test
 * checks that printing is refused when the printer name is absent or unknown.
 */
package com.valvivan.application.image.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.IdPhotoProject;
import com.valvivan.application.error.StandardError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Printing on the CUPS queue PDF_File that bin/setup-printer adds: its jobs land in
 * /tmp/printed-page.pdf.
 */
public class PrintingTest {

	private static final String QUEUE = "PDF_File";
	private static final File PRINTED = new File("/tmp/printed-page.pdf");

	@Test
	public void sheetIsPrintedOnTheQueue() throws Exception {
		// A black 400 by 300 image with an orange oval, saved as PNG in the working directory so
		// the project can load it from a file.
		BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillOval(130, 60, 140, 180);
		g.dispose();
		File file = new File("print-photo.png");
		ImageIO.write(picture, "png", file);
		IdPhotoProject project = new IdPhotoProject();
		project.setPhotographFromFile(file);
		// Fails at once if the queue is not installed, instead of waiting out the poll below.
		assertTrue(project.getPrinterNames().contains(QUEUE));
		project.setPrinterName(QUEUE);
		// Removes any earlier output so that a previous job cannot satisfy the poll.
		PRINTED.delete();
		project.print();
		// File.length() is 0 while the file is absent, so this waits in 100 ms steps for at most
		// 20 seconds for the queue to write something.
		long end = System.currentTimeMillis() + 20000;
		while (PRINTED.length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(PRINTED.length() > 1000);
	}

	@Test
	public void queuePaperSizesAreListed() {
		PrintingManager manager = new PrintingManager();
		manager.setPrinterName(QUEUE);
		boolean a4 = false;
		for (PrintingManager.PaperSpecification paper : manager.getSupportedPaperSpecifications()) {
			// A4 is 210 by 297 mm; the |= keeps the flag true once any listed paper matches.
			a4 |= paper.getWidthMillimeters() == 210 && paper.getHeightMillimeters() == 297;
		}
		assertTrue(a4);
	}

	@Test
	public void jobListenerEndsTheWaitOnCompletionOrFailure() {
		PrintingManager manager = new PrintingManager();
		PrintingManager.ThePrintJobListener listener = manager.createPrintJobListener();
		// Events are passed as null; an attention request records an error but leaves the listener
		// waiting, while completion ends the wait and clears the error.
		listener.printJobRequiresAttention(null);
		assertTrue(!listener.isDead() && manager.getPrintingStrategy().getLastError() != null);
		listener.printJobCompleted(null);
		assertTrue(listener.isDead() && manager.getPrintingStrategy().getLastError() == null);
		listener = manager.createPrintJobListener();
		listener.printJobFailed(null);
		assertTrue(listener.isDead());
		assertEquals("Print job failed !", manager.getPrintingStrategy().getLastError().getMessage());
	}

	/**
	 * The PDF places the sheet where the page printed in memory has it, margins unequal.
	 */
	@Test
	public void pdfAndMemoryPagesPlaceTheSheetAlike() throws Exception {
		PrintingManager manager = new PrintingManager();
		manager.setTopMarginMillimiters(20);
		manager.setLeftMarginMillimiters(10);
		// A new TYPE_INT_RGB image is all black, so its whole area counts as dark against the
		// page.
		BufferedImage sheet = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		BufferedImage memory = manager.printToMemory(sheet, 72);
		File pdf = File.createTempFile("sheet", ".pdf");
		manager.printToPDF(sheet, pdf);
		BufferedImage rendered;
		try (org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
			rendered = new org.apache.pdfbox.rendering.PDFRenderer(document).renderImageWithDPI(0, 72);
		}
		pdf.delete();
		java.awt.Rectangle inMemory = darkBounds(memory);
		java.awt.Rectangle inPdf = darkBounds(rendered);
		// 10 mm at 72 dpi is 10 / 25.4 * 72, about 28.3 pixels, hence x = 28 within one pixel; the
		// PDF must then agree within one pixel on position and two on width.
		assertEquals(28, inMemory.x, 1);
		assertEquals(104, inMemory.y, 1);
		assertEquals(inMemory.x, inPdf.x, 1);
		assertEquals(inMemory.y, inPdf.y, 1);
		assertEquals(inMemory.width, inPdf.width, 2);
	}

	/**
	 * Unites 1 by 1 rectangles for every pixel whose red channel is below 128; dark pixels at
	 * (2,3) and (5,1), for example, give x=2, y=1, width 4, height 3; null when no pixel is dark.
	 */
	private static java.awt.Rectangle darkBounds(BufferedImage image) {
		java.awt.Rectangle result = null;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (new Color(image.getRGB(x, y)).getRed() < 128) {
					java.awt.Rectangle pixel = new java.awt.Rectangle(x, y, 1, 1);
					result = (result == null) ? pixel : result.union(pixel);
				}
			}
		}
		return result;
	}

	@Test
	public void unknownOrMissingPrinterIsRefused() {
		PrintingManager manager = new PrintingManager();
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		try {
			manager.print(image);
			fail();
		} catch (StandardError e) {
			assertEquals("The printing device to use was not specified in the configuration", e.getMessage());
		}
		manager.setPrinterName("No Such Printer");
		try {
			manager.print(image);
			fail();
		} catch (StandardError e) {
			assertEquals("'No Such Printer' printer service not found", e.getMessage());
		}
	}
}
