/*
 * Holds every setting of an ID photo job and turns them into a printable sheet of identical cells.
 * These settings are the photograph, face frame, colour filters, mosaic grid, paper, margins and
 * printer. Setting a photograph caps it at 3000 pixels per side and rebuilds two transient copies:
 * a 500-pixel one for quick previews and a full one for detailed preview, printing and PDF export.
 * Every output goes through buildResultImage, which crops to the face frame, applies the filters
 * and tiles the cell, and then through a PrintingManager built fresh from the current fields.
 * Projects are saved and loaded with Java serialization, and load copies the read values into the
 * existing instance.
 */
package com.valvivan.application;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.camera.CameraImageSource;
import com.valvivan.application.image.filter.FilteringContext;
import com.valvivan.application.image.filter.Retinex;
import com.valvivan.application.image.filter.Temperature2;
import com.valvivan.application.image.printer.PageOrientation;
import com.valvivan.application.image.printer.PrintingManager;
import com.valvivan.application.util.DoubleDimension;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.util.draw.FaceFrame;
import com.valvivan.application.util.draw.Mosaic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Only the settings and the photograph icon are serialized; the two working copies are transient
 * and rebuilt after loading, and the static usage flag is written by hand in writeObject.
 */
public class IdPhotoProject implements Serializable{
	
	/**
	 * A fixed value keeps saved project streams readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public static void main(String[] args) {
		IdPhotoUI.RENDERER.openObjectFrame(new IdPhotoProject());
	}

	/**
	 * Either side of the stored photograph above this many pixels makes setPhotograph and
	 * setPhotographFromFile pass it through scalePreservingRatio with this bound.
	 */
	private static final int MAX_PHOTOGRAPH_SIZE = 3000;
	
	/**
	 * The cropped cell is bounded on each side by this before brightness, temperature, Retinex and
	 * tiling run on it.
	 */
	private static final int MAX_CROPPED_PHOTOGRAPH_SIZE = 1000;
	
	/**
	 * Side bound for the preview copy used by getPhotographWithFaceFrame and getPrintPreview.
	 */
	private static final int FAST_PROCESSING_PHOTOGRAPH_SIZE = 500;	

	/**
	 * Static, so one value is shared by all instances and default serialization skips it;
	 * writeObject and readObject carry it explicitly.
	 */
	private static boolean usageStatisticsShared = true;
	
	/**
	 * Starts as ImageUtils.NULL_IMAGE, which the isNullImage checks treat as having no picture.
	 */
	private ImageIcon photograph = new ImageIcon(ImageUtils.NULL_IMAGE);	
	
	//the proportion of the cell is equal to this Dimension
	private DoubleDimension standardCellSizeMillimeters = new DoubleDimension(35, 45);
	
	/**
	 * Handed to FaceFrame.setHeightRatio; the percentage accessors show it as a whole number, 0.6
	 * being 60.
	 */
	private double faceFrameHeightRatio = 0.6;
	
	/**
	 * Passed to FaceFrame negated, so the sign convention here is the opposite of FaceFrame's.
	 */
	private double faceFrameVerticalOffsetRatio = 0;//initial faceframe is equally distant to the top and the bottom of the picture
	
	private double faceFrameHorizontalOffsetRatio = 0;//initial faceframe is equally distant to the left and the right of the picture
	
	//for positioning cross
	private double faceFramePositioningOverlayVerticalOffsetRatio = 0;//the positioning cross is in the vertical center		
	
	private double faceFramePositioningOverlayHeightRatio = 0.7;
	
	private double faceFramePositioningOverlayWidthRatio = 0.9;
	
	private double mosaicCellSpacingRatio = 0.02; //initially there is 2% of space between the cells
	
	/**
	 * With 4 columns and the 2 rows below, a sheet holds 8 cells by default.
	 */
	private int mosaicColumnCount = 4;
	
	private int mosaicRowCount = 2;
	
	/**
	 * Evaluated when the object is constructed and queries the printers twice; with no printer the
	 * name is the empty string.
	 */
	private String printerName = new PrintingManager().getAvailablePrinterNames().size() > 0 ? 
			new PrintingManager().getAvailablePrinterNames().get(0) : "";
	
	/**
	 * The margins are rounded to whole millimetres in getPrintingManager and rotated among the
	 * sides for a landscape page.
	 */
	private double leftMarginMillimiters = 2;
	
	private double rightMarginMillimiters = 2;
	
	private double topMarginMillimiters = 2;
	
	private double bottomMarginMillimiters = 2;
	
	private double paperWidthMillimeters = 105;//A6 paper size
	
	private double paperHeightMillimeters = 148;//A6 paper size
	
	/**
	 * Brightness and contrast always reach ImageUtils.changeBrightnessAndContrast; temperature and
	 * background enhancement skip their filter when 0.
	 */
	private int brightness = 0;
	
	private int contrast = 0;
	
	private int backgroundEnhancementAmount = 0;
	
	private int temperature = 0;
	
	/**
	 * Null while there is no picture; it is reassigned only by updateAllPhotographImageVersions,
	 * after each change of photograph.
	 */
	private transient BufferedImage fastProcessingPhotographImageVersion;	
	
	/**
	 * Full-resolution copy feeding getDetailedPrintPreview, print and exportPDF.
	 */
	private transient BufferedImage qualityProcessingPhotographImageVersion;
	
	/**
	 * Draws on a copy, so the cached preview image is never marked; without a photo the frame is
	 * drawn on a blank 800 by 600 canvas.
	 */
	public BufferedImage getPhotographWithFaceFrame() {	
		BufferedImage result;
		if (fastProcessingPhotographImageVersion == null) {
			result = new BufferedImage(800, 600, ImageUtils.getAdaptedBufferedImageType());
		}else {
			result = ImageUtils.copy(fastProcessingPhotographImageVersion);
		}
		Graphics2D g = result.createGraphics();
		getFaceFrame().paint(g, result.getWidth(), result.getHeight());
		g.dispose();
		return result;
	}
	
	/**
	 * Both accessors act on the class-wide flag, not on this project.
	 */
	public static boolean isUsageStatisticsShared(){
		return usageStatisticsShared;
	}
	
	public static void setUsageStatisticsShared(boolean usageStatisticsShared){
		IdPhotoProject.usageStatisticsShared = usageStatisticsShared;
	}			
	
	public DoubleDimension getStandardCellSizeMillimeters() {
		return standardCellSizeMillimeters;
	}

	public void setStandardCellSizeMillimeters(DoubleDimension standardCellSizeMillimeters) {
		this.standardCellSizeMillimeters = standardCellSizeMillimeters;
	}	
	
	public double getFaceFramePositioningOverlayVerticalOffsetRatio() {
		return faceFramePositioningOverlayVerticalOffsetRatio;
	}
	
	public void setFaceFramePositioningOverlayVerticalOffsetRatio(double faceFramePositioningOverlayVerticalOffsetRatio) {
		this.faceFramePositioningOverlayVerticalOffsetRatio = faceFramePositioningOverlayVerticalOffsetRatio;
	}
	
	public double getFaceFramePositioningOverlayHeightRatio() {
		return faceFramePositioningOverlayHeightRatio;
	}
	
	public void setFaceFramePositioningOverlayHeightRatio(double faceFramePositioningOverlayHeightRatio) {
		this.faceFramePositioningOverlayHeightRatio = faceFramePositioningOverlayHeightRatio;
	}
	
	public double getFaceFramePositioningOverlayWidthRatio() {
		return faceFramePositioningOverlayWidthRatio;
	}
	
	public void setFaceFramePositioningOverlayWidthRatio(double faceFramePositioningOverlayWidthRatio) {
		this.faceFramePositioningOverlayWidthRatio = faceFramePositioningOverlayWidthRatio;
	}				
	
	/**
	 * Returns the input unchanged for 0; otherwise runs Temperature2 with the setting as its
	 * temperatureChange.
	 */
	private BufferedImage changeTemperature(BufferedImage image) {
		if (temperature == 0) {
			return image;
		}
		Temperature2 filter = new Temperature2();
		filter.temperatureChange = temperature;
		image = ImageUtils.filter(new FilteringContext().withImage(image), filter).getImage();	
		return image;
	}
	
	/**
	 * Only the amount comes from the project; the other Retinex parameters are fixed here, and an
	 * amount of 0 returns the input unchanged.
	 */
	private BufferedImage enhanceBackground(BufferedImage image, boolean cropped) {
		if (backgroundEnhancementAmount == 0) {
			return image;
		}
		Retinex retinex = new Retinex();
		retinex.amount = backgroundEnhancementAmount;
		retinex.dynamic = 100;
		retinex.level = "High";
		retinex.scale = 16;
		retinex.scaleDivision = 8;
		image = ImageUtils.filter(new FilteringContext().withImage(image), retinex).getImage();	
		return image;
	}
	
	/**
	 * Built anew on each call from the current fields, so a setter change shows at the next render
	 * without any invalidation. The width-to-height ratio follows the standard cell, e.g. 35 / 45
	 * gives about 0.778. The rulers are shown and the yellow square is hidden.
	 */
	private FaceFrame getFaceFrame() {
		FaceFrame result = new FaceFrame();
		result.setWidthOverHeightRatio(standardCellSizeMillimeters.getWidth()/standardCellSizeMillimeters.getHeight());
		result.setHeightRatio(faceFrameHeightRatio);
		result.setVerticalOffsetRatio(-faceFrameVerticalOffsetRatio);
		result.setHorizontalOffsetRatio(faceFrameHorizontalOffsetRatio);
		result.setPositioningOverlayYellowSquareVisible(false);
		result.setPositioningOverlayRulersVisible(true);
		result.setPositioningOverlayWidthRatio(faceFramePositioningOverlayWidthRatio);
		result.setPositioningOverlayHeightRatio(faceFramePositioningOverlayHeightRatio);
		result.setPositioningOverlayVerticalOffsetRatio(faceFramePositioningOverlayVerticalOffsetRatio);
		return result;
	}
	
	/**
	 * Returns the stored image after the size cap, with none of the filters applied.
	 */
	public Image getRawPhotograph() {
		return photograph.getImage();
	}
	
	/**
	 * A null image from any caller, including setPhotographFromCamera, ends here as
	 * IllegalArgumentException. The working copies must be rebuilt after every change of
	 * photograph or previews and printing would still use the old picture.
	 */
	public void setPhotograph(Image image) {
		if (image == null) {
			throw new IllegalArgumentException("Image not provided!");
		}
		if (image.getWidth(null) > MAX_PHOTOGRAPH_SIZE || image.getHeight(null) > MAX_PHOTOGRAPH_SIZE) {
			image = ImageUtils.scalePreservingRatio(image, MAX_PHOTOGRAPH_SIZE, MAX_PHOTOGRAPH_SIZE, true, true);
		}		
		photograph = new ImageIcon(image);
		updateAllPhotographImageVersions();
	}
	
	/**
	 * The captured image takes the same capping and refresh path as setPhotograph.
	 */
	public void setPhotographFromCamera(CameraImageSource cameraImageSource) {
		if (cameraImageSource == null) {
			throw new IllegalArgumentException("CameraImageSource not provided!");
		}
		Image image =  cameraImageSource.getCapturedImage();
		setPhotograph(image);
	}
	
	/**
	 * IOException from loading propagates to the caller; the same 3000-pixel cap is applied as in
	 * setPhotograph.
	 */
	public void setPhotographFromFile(File file)throws IOException  {
		BufferedImage image = ImageUtils.loadAdaptedImage(file);
		if (image.getWidth() > MAX_PHOTOGRAPH_SIZE || image.getHeight() > MAX_PHOTOGRAPH_SIZE) {			
			image = ImageUtils.scalePreservingRatio(image, MAX_PHOTOGRAPH_SIZE, MAX_PHOTOGRAPH_SIZE, true, true);
		}
		photograph = new ImageIcon(image);
		updateAllPhotographImageVersions();
	}

	public int getBrightness(){
		return brightness;
	}

	/**
	 * This and the following setters only store values; nothing is recomputed until the next
	 * preview, print or export reads them.
	 */
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getContrast(){
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getBackgroundEnhancementAmount() {
		return backgroundEnhancementAmount;
	}

	public void setBackgroundEnhancementAmount(int backgroundEnhancementAmount) {
		this.backgroundEnhancementAmount = backgroundEnhancementAmount;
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

	public double getLeftMarginMillimiters() {
		return leftMarginMillimiters;
	}
	
	public void setLeftMarginMillimiters(double leftMarginMillimiters) {
		this.leftMarginMillimiters = leftMarginMillimiters;
	}

	public double getRightMarginMillimiters() {
		return rightMarginMillimiters;
	}	

	public void setRightMarginMillimiters(double rightMarginMillimiters) {
		this.rightMarginMillimiters = rightMarginMillimiters;
	}

	public double getTopMarginMillimiters() {
		return topMarginMillimiters;
	}
	
	public void setTopMarginMillimiters(double topMarginMillimiters) {
		this.topMarginMillimiters = topMarginMillimiters;
	}

	public double getBottomMarginMillimiters() {
		return bottomMarginMillimiters;
	}
	
	public void setBottomMarginMillimiters(double bottomMarginMillimiters) {
		this.bottomMarginMillimiters = bottomMarginMillimiters;
	}

	public double getFaceFrameHeightRatio() {
		return faceFrameHeightRatio;
	}	

	public void setFaceFrameHeightRatio(double faceFrameHeightRatio) {
		this.faceFrameHeightRatio = faceFrameHeightRatio;
	}
	
	/**
	 * Rounds to the nearest percent, e.g. 0.625 gives Math.round(62.5) = 63; the setter maps 60
	 * back to 0.6.
	 */
	public int getFaceFrameHeightPercentage() {
		return (int)Math.round(faceFrameHeightRatio*100);
	}
	
	public void setFaceFrameHeightPercentage(int faceFrameHeightPercentage) {
		this.faceFrameHeightRatio = faceFrameHeightPercentage/100.0;
	}

	public double getFaceFrameVerticalOffsetRatio() {
		return faceFrameVerticalOffsetRatio;
	}
	
	public void setFaceFrameVerticalOffsetRatio(double faceFrameVerticalOffsetRatio) {
		this.faceFrameVerticalOffsetRatio = faceFrameVerticalOffsetRatio;
	}
	
	/**
	 * Adds a step to the current offset; repeated calls accumulate with no bound applied here.
	 */
	public void addFaceFrameVerticalOffsetRatio(double faceFrameVerticalOffsetRatio) {
		this.faceFrameVerticalOffsetRatio += faceFrameVerticalOffsetRatio;
	}

	public double getFaceFrameHorizontalOffsetRatio() {
		return faceFrameHorizontalOffsetRatio;
	}
	
	public void setFaceFrameHorizontalOffsetRatio(double faceFrameHorizontalOffsetRatio) {
		this.faceFrameHorizontalOffsetRatio = faceFrameHorizontalOffsetRatio;
	}
	
	public void addFaceFrameHorizontalOffsetRatio(double faceFrameHorizontalOffsetRatio) {
		this.faceFrameHorizontalOffsetRatio += faceFrameHorizontalOffsetRatio;
	}
	
	public double getMosaicCellSpacingRatio() {
		return mosaicCellSpacingRatio;
	}	

	public void setMosaicCellSpacingRatio(double mosaicCellSpacingRatio) {
		this.mosaicCellSpacingRatio = mosaicCellSpacingRatio;
	}

	public int getMosaicColumnCount() {
		return mosaicColumnCount;
	}

	public void setMosaicColumnCount(int mosaicColumnCount) {
		this.mosaicColumnCount = mosaicColumnCount;
	}

	public int getMosaicRowCount() {
		return mosaicRowCount;
	}

	public void setMosaicRowCount(int mosaicRowCount) {
		this.mosaicRowCount = mosaicRowCount;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
	
	/**
	 * Queries the printers anew on each call through a freshly configured manager.
	 */
	public List<String> getPrinterNames(){
		return getPrintingManager().getAvailablePrinterNames();
	}
	
	/**
	 * Returns null with no picture. The mosaic's own orientation is remembered, the image is
	 * turned to the printer's orientation and rendered onto a page at low dpi, then turned back so
	 * the preview keeps the mosaic's orientation before the paper effect is added.
	 */
	public Image getPrintPreview(){  
		if (fastProcessingPhotographImageVersion == null) {
			return null;
		}
		BufferedImage result = buildResultImage(fastProcessingPhotographImageVersion);
		PageOrientation pageOrientation = PageOrientation.get(result);
		result = PageOrientation.set(result, getPrintingManager().getPageOrientation());
		result = getPrintingManager().printToMemory(result, PrintingManager.BAD_QUALITY_MEMORY_PRINT_DPI);
		result = PageOrientation.set(result, pageOrientation);
		result = ImageUtils.addRealisticPaperEffect(result);
		return result;
	}
	
	/**
	 * Same steps as getPrintPreview but on the full-resolution copy at the high-quality dpi, and
	 * it throws instead of returning null when there is no picture.
	 */
	public Image getDetailedPrintPreview(){		
		if (qualityProcessingPhotographImageVersion == null) {
			throw new IllegalStateException("There is no picture");
		}
		BufferedImage result = buildResultImage(qualityProcessingPhotographImageVersion);
		PageOrientation pageOrientation = PageOrientation.get(result);
		result = PageOrientation.set(result, getPrintingManager().getPageOrientation());
		result = getPrintingManager().printToMemory(result, PrintingManager.GOOD_QUALITY_MEMORY_PRINT_DPI);
		result = PageOrientation.set(result, pageOrientation);
		result = ImageUtils.addRealisticPaperEffect(result);
		return result;
	}
	
	/**
	 * Works without a photograph because it renders the sample mosaic of bordered overlay cells
	 * rather than the photo. When the predicted size is off by more than 1 mm, a larger area means
	 * too big, e.g. 36.5 by 47 gives 1715.5 against 35 by 45 = 1575.
	 */
	public Image getCellSizeConformityImage(){		
		BufferedImage result = buildTypicalResultImage();
		PageOrientation pageOrientation = PageOrientation.get(result);
		result = PageOrientation.set(result, getPrintingManager().getPageOrientation());
		result = getPrintingManager().printToMemory(result, PrintingManager.BAD_QUALITY_MEMORY_PRINT_DPI);
		result = PageOrientation.set(result, pageOrientation);
		result = ImageUtils.addRealisticPaperEffect(result);
		BufferedImage noticeImage;
		Font font = new Font(Font.SERIF, Font.PLAIN, 100);
		if (isSizeConform()) {
			noticeImage = ImageUtils.getTextImage("The cell size is conform!", font, Color.GREEN.darker());
		}else{
			Dimension2D currentSizeMillimeters = getCellSizeMillimeters();
			if (currentSizeMillimeters.getWidth() * currentSizeMillimeters.getHeight() > 
			standardCellSizeMillimeters.getWidth() * standardCellSizeMillimeters.getHeight()) {
				noticeImage = ImageUtils.getTextImage("The cell size is not conform!\n            (too big)", font, Color.RED);
			}else {
				noticeImage = ImageUtils.getTextImage("The cell size is not conform!\n            (too small)", font, Color.RED);
			}
		}
		noticeImage = ImageUtils.scaleToWidth(noticeImage, result.getWidth() * 2);
		result = ImageUtils.joinImages(Arrays.asList(result, noticeImage), true, 10, true);
		return result;
	}
	
	/**
	 * Uses one pixel per millimetre with the size truncated, so a 35 by 45 mm cell becomes a 35 by
	 * 45 pixel image with a one-pixel border and the positioning overlay, tiled into the mosaic
	 * grid.
	 */
	private BufferedImage buildTypicalResultImage() {
		BufferedImage result = new BufferedImage(
				(int)standardCellSizeMillimeters.getWidth(), 
				(int)standardCellSizeMillimeters.getHeight(), 
				ImageUtils.getAdaptedBufferedImageType()); 
		Graphics2D g2d = result.createGraphics();
		ImageUtils.drawLineBorder(g2d, Color.BLACK, 1, result.getWidth(), result.getHeight());
		getFaceFrame().paintPositioningOverlayOnCroppedImage(g2d, new Dimension(result.getWidth(), result.getHeight()));
		g2d.dispose();
		result = Mosaic.generate(getMosaicDescriptor(result));
		return result;
	}
	
	/**
	 * Page orientation is decided from the sample mosaic, so it depends only on cell size, grid
	 * and spacing, never on the photograph. In landscape each margin moves to the next side: top
	 * takes the right value, left the top, bottom the left and right the bottom, so a right margin
	 * of 5 becomes the top margin. Margins are rounded to whole millimetres, e.g. 2.4 becomes 2.
	 * Any other orientation raises StandardError.
	 */
	private PrintingManager getPrintingManager() {
		PrintingManager result = new PrintingManager();
		result.setPrinterName(printerName);
		PageOrientation pageOrientation = PageOrientation.get(buildTypicalResultImage());
		if (pageOrientation == PageOrientation.Portrait) {
			result.setTopMarginMillimiters((int)Math.round(topMarginMillimiters));
			result.setLeftMarginMillimiters((int)Math.round(leftMarginMillimiters));
			result.setBottomMarginMillimiters((int)Math.round(bottomMarginMillimiters));
			result.setRightMarginMillimiters((int)Math.round(rightMarginMillimiters));
		} else if (pageOrientation == PageOrientation.Landscape) {
			result.setTopMarginMillimiters((int)Math.round(rightMarginMillimiters));
			result.setLeftMarginMillimiters((int)Math.round(topMarginMillimiters));
			result.setBottomMarginMillimiters((int)Math.round(leftMarginMillimiters));
			result.setRightMarginMillimiters((int)Math.round(bottomMarginMillimiters));
		} else {
			throw new StandardError("Illegal printing page orientation: '" + pageOrientation +"'");
		}
		result.setPaperWidthMillimeters(paperWidthMillimeters);
		result.setPaperHeightMillimeters(paperHeightMillimeters);		
		return result;
	}
	
	/**
	 * With a 35 mm standard width, a predicted 35.8 mm passes and 36.2 mm fails; height is checked
	 * the same way.
	 */
	private boolean isSizeConform() {
		Dimension2D outputPhotoSize = getCellSizeMillimeters();			
		// output photo and standard size may differ by up to 1 millimeter
		if (Math.abs(outputPhotoSize.getWidth() - standardCellSizeMillimeters.getWidth()) > 1) {
			return false;
		}
		if (Math.abs(outputPhotoSize.getHeight() - standardCellSizeMillimeters.getHeight()) > 1) {
			return false;
		}
		return true;
	}		
	
	/**
	 * Predicts the printed size of one cell. It builds a sample mosaic of blank cells at one pixel
	 * per millimetre and asks how the page would scale it at 72 dpi. The cell's pixel size is
	 * multiplied by that factor, rounded to whole dots and converted back to millimetres. For a
	 * factor of 2.0, a 35-pixel width becomes 70 dots before conversion at 72 dpi.
	 */
	public DoubleDimension getCellSizeMillimeters() {
		Dimension sampleCellSize = new Dimension(
				(int)Math.round(standardCellSizeMillimeters.getWidth()),
				(int)Math.round(standardCellSizeMillimeters.getHeight()));
		BufferedImage sampleCellImage = new BufferedImage(sampleCellSize.width, sampleCellSize.height, ImageUtils.getAdaptedBufferedImageType()); //the image content does not matter in this case
		Mosaic.IMosaicDescriptor sampleMosaicDescriptor = getMosaicDescriptor(sampleCellImage);
		Dimension sampleMosaicSize = Mosaic.getMosaicSize(sampleMosaicDescriptor);
		// The same dpi is used for the prediction and for the conversion back to millimetres.
		int anyDpi = 72;
		double pixelsToDots = predictMosaicPixelsToDotsFactor(sampleMosaicSize, anyDpi);
		int photoWidthDots = MathUtils.round(sampleCellSize.getWidth()*pixelsToDots);
		int photoHeightDots = MathUtils.round(sampleCellSize.getHeight()*pixelsToDots);
		double photoWidthMillimeters = MathUtils.dotsToMillimeters(photoWidthDots, anyDpi);
		double photoHeightMillimeters = MathUtils.dotsToMillimeters(photoHeightDots, anyDpi);	
		return new DoubleDimension(photoWidthMillimeters, photoHeightMillimeters);			
	}		
	
	/**
	 * Rotates the mosaic size to the printer's orientation first, as print and the previews do,
	 * then divides the width the page fits it to, in dots, by that rotated width in pixels.
	 */
	private double predictMosaicPixelsToDotsFactor(Dimension mosaicSize, int dpi) {
		BufferedImage sampleImage = 
				new BufferedImage(mosaicSize.width, mosaicSize.height, ImageUtils.getAdaptedBufferedImageType()); //the image content does not matter in this case
		mosaicSize = new Dimension(sampleImage.getWidth(), sampleImage.getHeight());
		mosaicSize = PageOrientation.set(mosaicSize, getPrintingManager().getPageOrientation());
		Rectangle2D.Double scaledBoundsDots = getPrintingManager().getImageScaledBoundsInsidePrintableArea(mosaicSize.width, mosaicSize.height, dpi);		
		return scaledBoundsDots.width / mosaicSize.width;		
	}
	
	/**
	 * Cropping comes first so every later step runs only on the cell, capped at 1000 pixels per
	 * side. Brightness and contrast are applied around gray, then temperature and background
	 * enhancement, and the finished cell is tiled last so every copy is identical.
	 */
	private BufferedImage buildResultImage(Image photographImage) {		
		BufferedImage result = ImageUtils.getBufferedImage(photographImage);
		result = getFaceFrame().crop(result);
		if (result.getWidth() > MAX_CROPPED_PHOTOGRAPH_SIZE || result.getHeight() > MAX_CROPPED_PHOTOGRAPH_SIZE) {
			result = ImageUtils.scalePreservingRatio(result, MAX_CROPPED_PHOTOGRAPH_SIZE, MAX_CROPPED_PHOTOGRAPH_SIZE, true, true);
		}
		result = ImageUtils.changeBrightnessAndContrast(result, brightness, contrast, Color.GRAY);
		result = changeTemperature(result);
		result = enhanceBackground(result, true);
		result = Mosaic.generate(getMosaicDescriptor(result));
		return result;
	}
	
	/**
	 * Every cell is visible and unrotated and shows the same image. The grid getters read the
	 * project fields at call time, so a later change to them is seen by a descriptor already made.
	 */
	private Mosaic.IMosaicDescriptor getMosaicDescriptor(final BufferedImage cellImage) {
		return new Mosaic.IMosaicDescriptor() {
			
			@Override
			public boolean isCellVisible(int col, int row) {
				return true;
			}
			
			@Override
			public int getRowCount() {
				return mosaicRowCount;
			}
			
			@Override
			public Image getInputImage() {
				return cellImage;
			}
			
			@Override
			public int getColumnCount() {
				return mosaicColumnCount;
			}
			
			@Override
			public double getCellSpacingRatio() {
				return mosaicCellSpacingRatio;
			}
			
			@Override
			public int getCellRotationDegrees() {
				return 0;
			}
		};
	}
	
	/**
	 * A null printer name or missing picture raises IllegalStateException before any work. The
	 * full-resolution copy is turned to the manager's page orientation before printing.
	 */
	public void print() {
		if (printerName == null) {
			throw new IllegalStateException("Cannot print: The printer was not selected");
		}		
		if (ImageUtils.isNullImage(ImageUtils.copy(photograph.getImage()))) {
			throw new IllegalStateException("There is no picture!");
		}
		BufferedImage imageToPrint = buildResultImage(qualityProcessingPhotographImageVersion);
		imageToPrint = PageOrientation.set(imageToPrint, getPrintingManager().getPageOrientation());
		getPrintingManager().print(imageToPrint);
	}
	
	/**
	 * Same preparation as print but without the printer-name check; IOException from writing the
	 * file propagates.
	 */
	public void exportPDF(File file) throws IOException{	
		if (ImageUtils.isNullImage(ImageUtils.copy(photograph.getImage()))) {
			throw new IllegalStateException("There is no picture!");
		}	
		BufferedImage imageToPrint = buildResultImage(qualityProcessingPhotographImageVersion);
		imageToPrint = PageOrientation.set(imageToPrint, getPrintingManager().getPageOrientation());
		getPrintingManager().printToPDF(imageToPrint, file);
	}
	
	/**
	 * The default fields come first and the usage flag is appended after them as a Boolean object,
	 * which readObject expects in that position.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		oos.defaultWriteObject();
		oos.writeObject(new Boolean(usageStatisticsShared));
	}
	
	/**
	 * Streams without the trailing flag are still accepted: any failure reading it is swallowed
	 * and the current static value stays. Reading a project sets the flag for the whole
	 * application.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		ois.defaultReadObject();
		try{
			usageStatisticsShared = (Boolean)ois.readObject();
		}catch (Throwable e) {
			//the stream may not contain the usageStatisticsShared value
		}
	}
	
	/**
	 * The stream is flushed but not closed, so the caller keeps ownership of it; any failure is
	 * rethrown as UnexpectedError.
	 */
	public void save(OutputStream out) {
		try {
			java.io.ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(this);
			oos.flush();
		}catch (Throwable t) {
			throw new UnexpectedError("Failed to serialize object: " + t.toString());
		}		
	}
	
	/**
	 * Reads into a separate object and copies its fields into this one, so references already held
	 * to this project see the loaded values. A field added to the class must also be copied here
	 * or it keeps its current value after loading. Failures, including rejected classes, are
	 * rethrown as UnexpectedError.
	 */
	public void load(InputStream in) {
		IdPhotoProject deserialized;
		try {
			BackwardCompatibileObjectInputStream ois = new BackwardCompatibileObjectInputStream(in);
			deserialized = (IdPhotoProject) ois.readObject();			
		}catch (Throwable t) {
			throw new UnexpectedError("Failed to deserialize object: " + t.toString());
		}
		// A stream without a photograph gives the null-image state, so the working copies below
		// become null rather than failing.
		this.photograph = deserialized.photograph;
		if (photograph == null) {
			photograph = new ImageIcon(ImageUtils.NULL_IMAGE);
		}
		updateAllPhotographImageVersions();
		this.faceFrameHeightRatio = deserialized.faceFrameHeightRatio;
		this.faceFrameHorizontalOffsetRatio = deserialized.faceFrameHorizontalOffsetRatio;
		this.faceFrameVerticalOffsetRatio = deserialized.faceFrameVerticalOffsetRatio;
		this.faceFramePositioningOverlayVerticalOffsetRatio = deserialized.faceFramePositioningOverlayVerticalOffsetRatio;
		this.faceFramePositioningOverlayHeightRatio = deserialized.faceFramePositioningOverlayHeightRatio;
		this.faceFramePositioningOverlayWidthRatio = deserialized.faceFramePositioningOverlayWidthRatio;
		this.mosaicCellSpacingRatio = deserialized.mosaicCellSpacingRatio;
		this.mosaicColumnCount = deserialized.mosaicColumnCount;
		this.mosaicRowCount = deserialized.mosaicRowCount;
		this.printerName = deserialized.printerName;
		this.leftMarginMillimiters = deserialized.leftMarginMillimiters;
		this.rightMarginMillimiters = deserialized.rightMarginMillimiters;
		this.bottomMarginMillimiters = deserialized.bottomMarginMillimiters;
		this.topMarginMillimiters = deserialized.topMarginMillimiters;
		this.paperWidthMillimeters = deserialized.paperWidthMillimeters;
		this.paperHeightMillimeters = deserialized.paperHeightMillimeters;
		this.brightness = deserialized.brightness;
		this.contrast = deserialized.contrast;
		this.backgroundEnhancementAmount = deserialized.backgroundEnhancementAmount;
		this.temperature = deserialized.temperature;
		this.standardCellSizeMillimeters = deserialized.standardCellSizeMillimeters;
	}
	
	
	/**
	 * An adapted image that is the null image clears both copies; otherwise the preview copy is
	 * scaled to a 500-pixel bound and the full copy is a buffered image of the whole photograph.
	 */
	private void updateAllPhotographImageVersions() {
		if (ImageUtils.isNullImage(ImageUtils.adapt(photograph.getImage()))) {
			fastProcessingPhotographImageVersion = null;
			qualityProcessingPhotographImageVersion = null;
		}else {
			fastProcessingPhotographImageVersion = ImageUtils.scalePreservingRatio(photograph.getImage(), FAST_PROCESSING_PHOTOGRAPH_SIZE, FAST_PROCESSING_PHOTOGRAPH_SIZE, true, true);
			qualityProcessingPhotographImageVersion = ImageUtils.getBufferedImage(photograph.getImage());			
		}
	}
	
	/**
	 * Reads project streams with class names remapped to current packages and the set of classes
	 * that may be created restricted.
	 */
	private class BackwardCompatibileObjectInputStream extends ObjectInputStream{
		public BackwardCompatibileObjectInputStream(InputStream in) throws IOException {
			super(in);
		}
		
	    @Override
	    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
	        // Runs before resolveClass, so a renamed descriptor is checked against the allowed
	        // list under its current name.
	        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor(); 
	         
	        //map classes serialized under another package to the current ones
	        if (resultClassDescriptor.getName().endsWith(".PageOrientation")) { 
	            changeClassName(resultClassDescriptor, PageOrientation.class.getName());
	        }
	        if (resultClassDescriptor.getName().endsWith(".IdPhotoProject")) { 
	            changeClassName(resultClassDescriptor, IdPhotoProject.class.getName());
	        }
	        if (resultClassDescriptor.getName().endsWith(".DoubleDimension")) { 
	            changeClassName(resultClassDescriptor, DoubleDimension.class.getName());
	        }
	        return resultClassDescriptor;
	    }
	    
	    /**
	     * Any class outside the list raises InvalidClassException, which stops the read before an
	     * instance of that class is made.
	     */
	    @Override
	    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    	//a project file holds only these classes: no other one is read from it
	    	List<String> projectFileClassNames = Arrays.asList(IdPhotoProject.class.getName(), DoubleDimension.class.getName(), PageOrientation.class.getName(),
	    			Enum.class.getName(), ImageIcon.class.getName(), int[].class.getName(), Boolean.class.getName());
	    	if (!projectFileClassNames.contains(desc.getName())) {
	    		throw new InvalidClassException(desc.getName(), "Not a class of a project file");
	    	}
	    	return super.resolveClass(desc);
	    }
	    
	    /**
	     * Sets the descriptor's private name field by reflection; any failure is wrapped in
	     * UnexpectedError and aborts the load.
	     */
	    private void changeClassName(ObjectStreamClass readClassDescriptor, String newClassName) {
	    	try {
	    		Field nameField = ObjectStreamClass.class.getDeclaredField("name");
		    	nameField.setAccessible(true);	    	
		    	nameField.set(readClassDescriptor, newClassName);
	    	}catch(Exception e) {
	    		throw new UnexpectedError(e);
	    	}
		}		
		
	}

	

}
