/*
 * Prints one image onto a page whose size and margins are kept in millimetres, either to a system
 * print service, to an in-memory image or to a one-page PDF. Every output path builds a PageFormat
 * with createPageFormat at some dpi, then hands the image to ThePrintable, which scales it into
 * the imageable area. print wraps the work in a timeout and builds a Book with one page per copy.
 * It then runs a job loop that repeats while the retrying flag is set during an attempt, reporting
 * each event and error to the PrintingStrategy. ThePrintJobListener ends the loop's polling on
 * terminal job events, and PaperSpecification lists the paper sizes and margins that the selected
 * printer offers.
 */
package com.valvivan.application.image.printer;

import static com.valvivan.application.translation.T.t;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.util.MiscUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrintQuality;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PrintingManager {

	public static final int BAD_QUALITY_MEMORY_PRINT_DPI = 72;

	public static final int MEDIUM_QUALITY_MEMORY_PRINT_DPI = 150;

	public static final int GOOD_QUALITY_MEMORY_PRINT_DPI = 300;

	/**
	 * At 72 dpi one dot equals one point, the 1/72 inch unit that java.awt.print and PDF pages
	 * both use.
	 */
	public static final int PRINT_DPI = BAD_QUALITY_MEMORY_PRINT_DPI;

	/**
	 * An empty name makes getPrintService throw a StandardError, so a printer must be named before
	 * any real printing.
	 */
	private String printerName = "";

	private int leftMarginMillimiters = 2;

	private int rightMarginMillimiters = 2;

	private int topMarginMillimiters = 2;

	private int bottomMarginMillimiters = 2;

	private double paperWidthMillimeters = 105;

	private double paperHeightMillimeters = 148;

	private int copyCount = 1;

	/**
	 * 1000 * 60 * 5 = 300000 ms, the limit that withoutFreezing passes to
	 * MiscUtils.runWithTimeout.
	 */
	private int freezeTimeoutMilliSeconds = 1000 * 60 * 5;

	/**
	 * Resolution that print pre-scales the image to before sending it, unlike the 72 dpi
	 * PageFormat that the job itself uses.
	 */
	private int deviceDpi = GOOD_QUALITY_MEMORY_PRINT_DPI;

	private boolean antialiasing = true;

	private boolean verbose;

	/**
	 * Defaults to the time this manager was created, e.g. 2_x-style "yyyy-MM-dd_HH-mm-ss"; sent as
	 * the JobName attribute of every job.
	 */
	private String jobName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

	/**
	 * Cleared at the start of each job attempt; if it is true when the attempt ends, the do-while
	 * loop in print submits the job again.
	 */
	private boolean retrying;

	/**
	 * Together with printingTaskExecuting this drives isPrinting; this flag covers only the
	 * synchronized print call.
	 */
	private boolean printMethodExecuting = false;

	/**
	 * Stays true while the job loop runs, including on the executor thread after an asynchronous
	 * print has already returned.
	 */
	private boolean printingTaskExecuting = false;

	/**
	 * The strategy receives this manager and gets every lifecycle event, the last error and the
	 * optional test service.
	 */
	private PrintingStrategy printingStrategy = new DefaultPrintingStrategy(this);

	private ExecutorService asynchronousPrintingExecutor;

	public PrintingManager() {
		this.verbose = false;
		this.asynchronousPrintingExecutor = MiscUtils.newExecutor(PrintingManager.class.getName() + ".executor", 0, true);
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public PrintingStrategy getPrintingStrategy() {
		return printingStrategy;
	}

	public void setPrintingStrategy(PrintingStrategy printingStrategy) {
		this.printingStrategy = printingStrategy;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getLeftMarginMillimiters() {
		return leftMarginMillimiters;
	}

	public void setLeftMarginMillimiters(int leftMarginMillimiters) {
		this.leftMarginMillimiters = leftMarginMillimiters;
	}

	public int getRightMarginMillimiters() {
		return rightMarginMillimiters;
	}

	public void setRightMarginMillimiters(int rightMarginMillimiters) {
		this.rightMarginMillimiters = rightMarginMillimiters;
	}

	public int getTopMarginMillimiters() {
		return topMarginMillimiters;
	}

	public void setTopMarginMillimiters(int topMarginMillimiters) {
		this.topMarginMillimiters = topMarginMillimiters;
	}

	public int getBottomMarginMillimiters() {
		return bottomMarginMillimiters;
	}

	public void setBottomMarginMillimiters(int bottomMarginMillimiters) {
		this.bottomMarginMillimiters = bottomMarginMillimiters;
	}

	public double getPaperWidthMillimeters() {
		return paperWidthMillimeters;
	}

	public void setPaperWidthMillimeters(double paperWidthMillimeters) {
		this.paperWidthMillimeters = paperWidthMillimeters;
	}

	public double getPaperHeightMillimeters() {
		return paperHeightMillimeters;
	}

	public void setPaperHeightMillimeters(double paperHeightMillimeters) {
		this.paperHeightMillimeters = paperHeightMillimeters;
	}

	/**
	 * Derived from the printable area at 300 dpi, so margins as well as paper size decide the
	 * orientation.
	 */
	public PageOrientation getPageOrientation() {
		return PageOrientation.get(getPrintableAreaDots(GOOD_QUALITY_MEMORY_PRINT_DPI).getSize());
	}

	public int getCopyCount() {
		return copyCount;
	}

	public void setCopyCount(int copyCount) {
		this.copyCount = copyCount;
	}

	public int getFreezeTimeoutMilliSeconds() {
		return freezeTimeoutMilliSeconds;
	}

	public void setFreezeTimeoutMilliSeconds(int freezeTimeoutMilliSeconds) {
		this.freezeTimeoutMilliSeconds = freezeTimeoutMilliSeconds;
	}

	public int getDeviceDpi() {
		return deviceDpi;
	}

	public void setDeviceDpi(int deviceDpi) {
		this.deviceDpi = deviceDpi;
	}

	public boolean isAntialiasing() {
		return antialiasing;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	protected void logInfo(String message) {
		System.out.println(message);
	}

	protected void logError(String message) {
		System.err.println(message);
	}

	public boolean isPrinting() {
		return printMethodExecuting || printingTaskExecuting;
	}

	protected boolean isRetrying() {
		return retrying;
	}

	protected void setRetrying(boolean retrying) {
		this.retrying = retrying;
	}

	/**
	 * Asks the configured printer for its media and keeps each named size that has a known
	 * MediaSize, paired with every printable area the printer reports for it.
	 */
	public List<PaperSpecification> getSupportedPaperSpecifications() {
		List<PaperSpecification> result = new ArrayList<>();

		PrintService printService = getPrintService();

		Media[] medias = (Media[]) printService.getSupportedAttributeValues(Media.class, null, null);

		// Go through the supported medias
		for (Media media : medias) {
			if (media instanceof MediaSizeName) {
				MediaSizeName msn = (MediaSizeName) media;
				MediaSize ms = MediaSize.getMediaSizeForName(msn);

				if (ms != null) {
					PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
					aset.add(msn);

					MediaPrintableArea pas[] = (MediaPrintableArea[]) printService.getSupportedAttributeValues(MediaPrintableArea.class, null, aset);

					// Go through the printable areas of the media
					for (MediaPrintableArea pa : pas) {
						float paperWidth = ms.getX(MediaSize.MM);
						float paperHeight = ms.getY(MediaSize.MM);
						float printableAreaX = pa.getX(MediaPrintableArea.MM);
						float printableAreaY = pa.getY(MediaPrintableArea.MM);
						float printableAreaWidth = pa.getWidth(MediaPrintableArea.MM);
						float printableAreaHeight = pa.getHeight(MediaPrintableArea.MM);

						PaperSpecification ps = new PaperSpecification();
						ps.setWidthMillimeters(Math.round(paperWidth));
						ps.setHeightMillimeters(Math.round(paperHeight));
						ps.setLeftMarginMillimiters(Math.round(printableAreaX));
						ps.setTopMarginMillimiters(Math.round(printableAreaY));
						// A margin is what the paper leaves past the printable area, e.g. paper
						// 210 wide with area x 5 and width 200 gives 210 - 5 - 200 = 5.
						ps.setRightMarginMillimiters(Math.round(paperWidth - printableAreaX - printableAreaWidth));
						ps.setBottomMarginMillimiters(Math.round(paperHeight - printableAreaY - printableAreaHeight));
						// Drops areas that round to negative margins or leave no width or height.
						if (ps.isValid()) {
							result.add(ps);
						}
					}
				}
			}
		}

		// distinct uses equals over all six fields, while sorted orders only by width then height,
		// so sizes differing only in margins keep their encounter order.
		result = result.stream().distinct().sorted().collect(Collectors.toList());

		return result;
	}

	/**
	 * Renders the page at the given dpi onto a canvas the size of the whole paper, margins
	 * included, with the image placed in the imageable area.
	 */
	public BufferedImage printToMemory(Image image, int dpi) {
		PageFormat pageFormat = createPageFormat(dpi);
		// Size the image canvas for the dpi specified
		Paper paper = pageFormat.getPaper();
		BufferedImage result = new BufferedImage(MathUtils.round(paper.getWidth()), MathUtils.round(paper.getHeight()),
				ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		// Fills the canvas first so that everything outside the scaled image, margins included,
		// comes out white instead of the buffer's initial pixels.
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0, 0, result.getWidth(), result.getHeight());
		// print to the wrapper buffered image
		try {
			// ThePrintable ignores the page index, so 0 is enough for this single page.
			createPrintable(image).print(g2d, pageFormat, 0);
		} catch (PrinterException e) {
			throw new UnexpectedError(e);
		}
		g2d.dispose();
		return result;
	}

	public void printToPDF(Image image, File file) throws IOException {
		// 72 dpi makes the paper size in dots equal to PDF points, so the page rectangle below
		// takes them unchanged.
		PageFormat pageFormat = createPageFormat(BAD_QUALITY_MEMORY_PRINT_DPI);
		Paper paper = pageFormat.getPaper();

		PDDocument doc = new PDDocument();
		try {
			PDPage page = new PDPage(new PDRectangle((float) paper.getWidth(), (float) paper.getHeight()));

			// add page
			doc.addPage(page);

			// prepare to draw
			PDPageContentStream contents = new PDPageContentStream(doc, page);

			try {
				// draw image
				createPrintable(image).print(contents, pageFormat, doc);
			} finally {
				// close content stream, even when drawing throws
				contents.close();
			}

			// save the document
			doc.save(file);

		} finally {
			// Closing in finally releases the document even when drawing or saving throws.
			doc.close();
		}
	}

	/**
	 * Zeroes all four margins so the imageable area is the whole paper, because createPageFormat
	 * reads these fields while print runs.
	 */
	public void printWithoutMargins(BufferedImage image) {
		int topMarginMillimitersToRestore = topMarginMillimiters;
		int bottomMarginMillimitersToRestore = bottomMarginMillimiters;
		int leftMarginMillimitersToRestore = leftMarginMillimiters;
		int rightMarginMillimitersToRestore = rightMarginMillimiters;
		topMarginMillimiters = 0;
		bottomMarginMillimiters = 0;
		leftMarginMillimiters = 0;
		rightMarginMillimiters = 0;
		try {
			print(image);
		} finally {
			// Restored in finally so the configured margins come back even when print throws.
			topMarginMillimiters = topMarginMillimitersToRestore;
			bottomMarginMillimiters = bottomMarginMillimitersToRestore;
			leftMarginMillimiters = leftMarginMillimitersToRestore;
			rightMarginMillimiters = rightMarginMillimitersToRestore;
		}
	}

	/**
	 * Waits for the job to end, so any job error is rethrown to the caller.
	 */
	public synchronized void print(Image image) {
		print(image, true);
	}

	/**
	 * The whole preparation runs under withoutFreezing; with waitForPrintingJobEnd false only the
	 * Book is built here and the job loop moves to the executor.
	 */
	public synchronized void print(Image image, boolean waitForPrintingJobEnd) {
		printMethodExecuting = true;
		try {
			withoutFreezing(new Runnable() {

				@Override
				public void run() {
					getPrintingStrategy().handlePrintingInitializationEvent();

					logInfo("Printing...");

					// Create a Book to print
					final PageFormat pageFormat = createPageFormat(BAD_QUALITY_MEMORY_PRINT_DPI);
					Book book = new Book();
					// Each copy becomes its own page in the Book, and the image is pre-scaled
					// again for every copy.
					for (int i = 0; i < copyCount; i++) {
						// Add the image painter
						book.append(createPrintable(fixPrintPoorQualityOnSomeDevices(image)), pageFormat);
					}

					getPrintingStrategy().resetReport();

					Runnable printingTask = new Runnable() {

						@Override
						public void run() {
							// Rejects a second loop while one is still running, e.g. an
							// asynchronous job from an earlier call that has not finished.
							if (printingTaskExecuting) {
								throw new UnexpectedError("Cannot execute multiple printing tasks concurrently!");
							} else {
								printingTaskExecuting = true;
								try {

									do {
										// Cleared first so that only a request made during this
										// attempt causes another pass.
										retrying = false;

										try {
											// Create print job
											DocPrintJob printJob = getPrintService().createPrintJob();
											Doc doc = new SimpleDoc(book, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
											ThePrintJobListener listener = createPrintJobListener();
											printJob.addPrintJobListener(listener);

											// Print
											getPrintingStrategy().handlePrintjobStartEvent();

											PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
											printAttributes.add(PrintQuality.HIGH);
											printAttributes.add(new JobName(jobName, Locale.getDefault()));

											// The job's own outcome arrives later through the
											// listener callbacks.
											printJob.print(doc, printAttributes);

											// Polls once a second until the listener sees a
											// failed, cancelled, completed or no-more-events
											// callback; requires-attention alone does not end it.
											while (!listener.isDead()) {
												MiscUtils.sleepSafely(1000);
											}

										} catch (Throwable t) {
											// Any throwable, including a missing printer, is
											// recorded in the strategy instead of leaving the
											// loop, so the retrying check below still runs.
											getPrintingStrategy().setLastError(t);
											getPrintingStrategy().handlePrintJobErrorEvent(t);
										} finally {
											// Sent after every attempt, whether it succeeded or
											// threw.
											getPrintingStrategy().handlePrintJobStopEvent();
										}

										if (retrying) {
											logInfo("Retrying to print");
										}

									} while (retrying);

									// Sent once, after the last attempt.
									getPrintingStrategy().handlePrintingTerminationEvent();

								} finally {
									printingTaskExecuting = false;
								}
							}
						}
					};

					// Synchronous mode runs the loop on this thread inside the timeout and
					// rethrows whatever error the final attempt left in the strategy.
					if (waitForPrintingJobEnd) {
						printingTask.run();

						Throwable error = getPrintingStrategy().getLastError();
						if (error != null) {
							ErrorManager.rethrow(error);
						}
					} else {
						// Asynchronous mode returns at once; the task then runs outside
						// withoutFreezing's timeout, and its errors stay only in the strategy.
						asynchronousPrintingExecutor.submit(printingTask);
					}
				}

				// Scales the image to the pixel size it will fill in the printable area at
				// deviceDpi, so the job carries that resolution instead of one sized for 72 dpi.
				private Image fixPrintPoorQualityOnSomeDevices(Image image) {
					Rectangle2D.Double scaledBounds = getImageScaledBoundsInsidePrintableArea(image.getWidth(null), image.getHeight(null), deviceDpi);
					Dimension scaledSize = MathUtils.toDimension(MathUtils.getSize(scaledBounds));
					// With antialiasing the ImageUtils scaler is used; otherwise AWT's
					// getScaledInstance with SCALE_SMOOTH.
					if (antialiasing) {
						return ImageUtils.scalePreservingRatio(image, scaledSize.width, scaledSize.height, true, true);
					} else {
						return image.getScaledInstance(scaledSize.width, scaledSize.height, Image.SCALE_SMOOTH);
					}
				}

			});
		} finally {
			printMethodExecuting = false;
		}
	}

	protected ThePrintable createPrintable(Image image) {
		return new ThePrintable(image);
	}

	/**
	 * A false result from MiscUtils.runWithTimeout, the freeze limit being exceeded, becomes an
	 * UnexpectedError.
	 */
	protected void withoutFreezing(Runnable runnable) {
		if (!MiscUtils.runWithTimeout(new Runnable() {

			@Override
			public void run() {
				runnable.run();
			}
		}, freezeTimeoutMilliSeconds, null)) {
			throw new UnexpectedError("Time out error. The software execution may become unstable");
		}
	}

	protected ThePrintJobListener createPrintJobListener() {
		return new ThePrintJobListener();
	}

	/**
	 * Looks the configured name up among the available services; with duplicate names the last
	 * match wins, and a missing name throws a StandardError.
	 */
	protected PrintService getPrintService() {
		logInfo("Initializing the printing service");

		if (this.printerName.length() == 0) {
			throw new StandardError(t("The printing device to use was not specified in the configuration"));
		}

		List<PrintService> availablePrinters = getAvailablePrintServices();

		PrintService printService = null;

		// Look for specified printing device
		for (PrintService candidatePrinter : availablePrinters) {

			if (verbose) {
				logInfo("Found printer service: '" + candidatePrinter.getName() + "'");
			}

			if (printerName.equals(candidatePrinter.getName())) {

				// Specified printing device found
				printService = candidatePrinter;
			}
		}

		logInfo(availablePrinters.size() + " printer service(s) found");

		if (printService == null) {
			throw new StandardError("'" + printerName + "' printer service not found");
		}

		logInfo("Selected printer service: '" + printerName + "'");

		return printService;
	}

	public List<String> getAvailablePrinterNames() {
		List<String> result = new ArrayList<>();
		for (PrintService serv : getAvailablePrintServices()) {
			result.add(serv.getName());
		}
		return result;
	}

	private List<PrintService> getAvailablePrintServices() {
		// Get print services
		List<PrintService> result = new ArrayList<>();
		// Only services that accept GIF input streams are listed, plus the strategy's test service
		// when it has one.
		result.addAll(Arrays.asList(PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.GIF, null)));
		PrintService printerStrategyTestService = getPrintingStrategy().getTestFakePrintService();
		if (printerStrategyTestService != null) {
			result.add(printerStrategyTestService);
		}
		return result;
	}

	/**
	 * Paper size and margins are converted to dots at the given dpi, and the imageable area is the
	 * paper minus the margins, e.g. 1000 x 1400 dots with 20-dot margins gives a 960 x 1360 area
	 * at (20, 20).
	 */
	protected PageFormat createPageFormat(int dpi) {
		PageFormat pageFormat = new PageFormat();

		// Paper size
		Paper paper = pageFormat.getPaper();
		double widthDots = MathUtils.millimetersToDots(paperWidthMillimeters, dpi);
		double heightDots = MathUtils.millimetersToDots(paperHeightMillimeters, dpi);
		paper.setSize(widthDots, heightDots);

		// Margins
		double leftMarginDots = MathUtils.millimetersToDots(leftMarginMillimiters, dpi);
		double rightMarginDots = MathUtils.millimetersToDots(rightMarginMillimiters, dpi);
		double topMarginDots = MathUtils.millimetersToDots(topMarginMillimiters, dpi);
		double bottomMarginDots = MathUtils.millimetersToDots(bottomMarginMillimiters, dpi);
		double insideMarginsWidth = paper.getWidth() - (rightMarginDots + leftMarginDots);
		double insideMarginsHeight = paper.getHeight() - (bottomMarginDots + topMarginDots);
		paper.setImageableArea(leftMarginDots, topMarginDots, insideMarginsWidth, insideMarginsHeight);
		pageFormat.setPaper(paper);

		return pageFormat;
	}

	public Rectangle2D.Double getImageScaledBoundsInsidePrintableArea(int imageWidth, int imageHeight, int dpi) {
		return MathUtils.getImageScaledBoundsInsidePrintableArea(imageWidth, imageHeight, createPageFormat(dpi));
	}

	/**
	 * Uses 150 dpi, but the ratio depends on dpi only through conversion, since both sides scale
	 * alike.
	 */
	public double getPrintableAreaWidthOverHeightRatio() {
		PageFormat pageFormat = createPageFormat(MEDIUM_QUALITY_MEMORY_PRINT_DPI);
		return pageFormat.getImageableWidth() / pageFormat.getImageableHeight();
	}

	/**
	 * Each imageable coordinate is rounded on its own, so x + w can differ by one dot from
	 * rounding the right edge directly.
	 */
	public Rectangle getPrintableAreaDots(int dpi) {
		PageFormat pageFormat = createPageFormat(dpi);
		int x = MathUtils.round(pageFormat.getImageableX());
		int y = MathUtils.round(pageFormat.getImageableY());
		int w = MathUtils.round(pageFormat.getImageableWidth());
		int h = MathUtils.round(pageFormat.getImageableHeight());
		return new Rectangle(x, y, w, h);
	}

	public Dimension getPaperSizeDots(int dpi) {
		Paper paper = createPageFormat(dpi).getPaper();
		return new Dimension(MathUtils.round(paper.getWidth()), MathUtils.round(paper.getHeight()));
	}

	/**
	 * Records the outcome of one job in the strategy's last error and flags terminal events
	 * through isDead.
	 */
	protected class ThePrintJobListener implements PrintJobListener {

		private boolean dead = false;

		/**
		 * Clearing here makes each attempt start without an earlier attempt's error.
		 */
		public ThePrintJobListener() {
			getPrintingStrategy().setLastError(null);
		}

		public boolean isDead() {
			return dead;
		}

		/**
		 * A null message clears the error; otherwise any existing error is wrapped as the cause,
		 * e.g. an earlier "X" followed by a failure gives "Print job failed !: X".
		 */
		protected void handleError(String generalErrorMsg) {
			if (generalErrorMsg == null) {
				getPrintingStrategy().setLastError(null);
			} else if (getPrintingStrategy().getLastError() != null) {
				getPrintingStrategy()
						.setLastError(new StandardError(generalErrorMsg + ": " + getPrintingStrategy().getLastError().toString(), getPrintingStrategy().getLastError()));
			} else {
				getPrintingStrategy().setLastError(new StandardError(generalErrorMsg));
			}
		}

		@Override
		public void printJobFailed(PrintJobEvent printJobEvent) {
			dead = true;
			handleError("Print job failed !");
		}

		@Override
		public void printJobCanceled(PrintJobEvent printJobEvent) {
			dead = true;
			handleError("Cancelled print job !");
		}

		/**
		 * Ends polling but lets the strategy decide what a job that stops reporting means.
		 */
		@Override
		public void printJobNoMoreEvents(PrintJobEvent printJobEvent) {
			dead = true;
			getPrintingStrategy().handlePrintJobNoMoreEvents(this, printJobEvent);
		}

		/**
		 * Records an error without setting dead, so polling goes on and a later completion can
		 * clear it.
		 */
		@Override
		public void printJobRequiresAttention(PrintJobEvent printJobEvent) {
			handleError("Blocked print job !");
		}

		@Override
		public void printDataTransferCompleted(PrintJobEvent printJobEvent) {
			// Ignore
		}

		@Override
		public void printJobCompleted(PrintJobEvent printJobEvent) {
			dead = true;

			// Completion clears any error an attention event recorded.
			handleError(null);

			logInfo("Print job completed");
		}
	}

	protected class ThePrintable implements Printable {

		private Image image;

		public ThePrintable(Image image) {
			this.image = image;
		}

		/**
		 * Draws the same image for any page index and always reports PAGE_EXISTS; the Book decides
		 * how many pages there are.
		 */
		@Override
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

			Graphics2D graphics2d = (Graphics2D) graphics;

			Rectangle2D.Double bounds = MathUtils.getImageScaledBoundsInsidePrintableArea(image.getWidth(null), image.getHeight(null), pageFormat);

			// Smooth-scaling and quality hints are set before drawImage, which does the scaling to
			// the bounds.
			ImageUtils.setSmoothScalingRenderingHints(graphics2d);

			graphics2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			graphics2d.drawImage(image, MathUtils.round(bounds.x), MathUtils.round(bounds.y), MathUtils.round(bounds.width),
					MathUtils.round(bounds.height), null);

			return Printable.PAGE_EXISTS;
		}

		/**
		 * Embeds the image losslessly and places it at the same bounds the Graphics path uses,
		 * measured in the page format's units.
		 */
		public void print(PDPageContentStream contents, PageFormat pageFormat, PDDocument doc) throws IOException {
			PDImageXObject pdImage = LosslessFactory.createFromImage(doc, ImageUtils.getBufferedImage(image));

			Rectangle2D.Double drawBounds = MathUtils.getImageScaledBoundsInsidePrintableArea(image.getWidth(null), image.getHeight(null), pageFormat);
			// The bounds are in paper coordinates from the top, PDF ones start at the bottom.
			drawBounds.y = pageFormat.getHeight() - drawBounds.y - drawBounds.height;

			// E.g. page height 420 with bounds y 20 and height 300 gives a PDF y of 420 - 20 - 300
			// = 100.
			contents.drawImage(pdImage, (float) drawBounds.x, (float) drawBounds.y, (float) drawBounds.width, (float) drawBounds.height);

		}
	}

	/**
	 * Whole-millimetre paper size and margins that the printer reports for one media and printable
	 * area.
	 */
	public static class PaperSpecification implements Comparable<PaperSpecification> {

		private int widthMillimeters;

		private int heightMillimeters;

		private int leftMarginMillimiters;

		private int rightMarginMillimiters;

		private int topMarginMillimiters;

		private int bottomMarginMillimiters;

		public int getWidthMillimeters() {
			return widthMillimeters;
		}

		public void setWidthMillimeters(int widthMillimeters) {
			this.widthMillimeters = widthMillimeters;
		}

		public int getHeightMillimeters() {
			return heightMillimeters;
		}

		public void setHeightMillimeters(int heightMillimeters) {
			this.heightMillimeters = heightMillimeters;
		}

		public int getLeftMarginMillimiters() {
			return leftMarginMillimiters;
		}

		public void setLeftMarginMillimiters(int leftMarginMillimiters) {
			this.leftMarginMillimiters = leftMarginMillimiters;
		}

		public int getRightMarginMillimiters() {
			return rightMarginMillimiters;
		}

		public void setRightMarginMillimiters(int rightMarginMillimiters) {
			this.rightMarginMillimiters = rightMarginMillimiters;
		}

		public int getTopMarginMillimiters() {
			return topMarginMillimiters;
		}

		public void setTopMarginMillimiters(int topMarginMillimiters) {
			this.topMarginMillimiters = topMarginMillimiters;
		}

		public int getBottomMarginMillimiters() {
			return bottomMarginMillimiters;
		}

		public void setBottomMarginMillimiters(int bottomMarginMillimiters) {
			this.bottomMarginMillimiters = bottomMarginMillimiters;
		}

		/**
		 * Margins must be non-negative and leave a positive width and height, e.g. width 100 with
		 * left 60 and right 40 fails because 60 >= 100 - 40.
		 */
		public boolean isValid() {
			if (this.leftMarginMillimiters < 0) {
				return false;
			}
			if (this.rightMarginMillimiters < 0) {
				return false;
			}
			if (this.topMarginMillimiters < 0) {
				return false;
			}
			if (this.bottomMarginMillimiters < 0) {
				return false;
			}
			if (this.leftMarginMillimiters >= this.widthMillimeters - this.rightMarginMillimiters) {
				return false;
			}
			if (this.topMarginMillimiters >= this.heightMillimeters - this.bottomMarginMillimiters) {
				return false;
			}
			return true;
		}

		/**
		 * Orders by width, then height; margins are ignored, so two specifications differing only
		 * in margins compare as 0 while equals returns false.
		 */
		@Override
		public int compareTo(PaperSpecification other) {
			int result = 0;

			result = new Integer(widthMillimeters).compareTo(new Integer(other.widthMillimeters));
			if (result != 0) {
				return result;
			}

			result = new Integer(heightMillimeters).compareTo(new Integer(other.heightMillimeters));
			if (result != 0) {
				return result;
			}

			return 0;
		}

		/**
		 * Combines the same six fields that equals compares, so equal specifications hash alike
		 * for distinct.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + bottomMarginMillimiters;
			result = prime * result + heightMillimeters;
			result = prime * result + leftMarginMillimiters;
			result = prime * result + rightMarginMillimiters;
			result = prime * result + topMarginMillimiters;
			result = prime * result + widthMillimeters;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PaperSpecification other = (PaperSpecification) obj;
			if (bottomMarginMillimiters != other.bottomMarginMillimiters)
				return false;
			if (heightMillimeters != other.heightMillimeters)
				return false;
			if (leftMarginMillimiters != other.leftMarginMillimiters)
				return false;
			if (rightMarginMillimiters != other.rightMarginMillimiters)
				return false;
			if (topMarginMillimiters != other.topMarginMillimiters)
				return false;
			if (widthMillimeters != other.widthMillimeters)
				return false;
			return true;
		}

		/**
		 * E.g. margins 3, 3, 5, 5 on 210 x 297 gives "(-3) 210 (-3) mm  x  (-5) 297 (-5) mm";
		 * MessageFormat applies the default locale's number grouping.
		 */
		@Override
		public String toString() {
			return MessageFormat.format("(-{0}) {1} (-{2}) mm  x  (-{3}) {4} (-{5}) mm", leftMarginMillimiters, widthMillimeters, rightMarginMillimiters, topMarginMillimiters,
					heightMillimeters, bottomMarginMillimiters);
		}

	}

}
