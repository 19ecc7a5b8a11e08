/*
 * Renders a grid of copies of one image, each optionally rotated by the same angle, into a new
 * BufferedImage. The descriptor supplies the image, the grid dimensions, the rotation, the spacing
 * ratio and which cells to draw. generate asks getCellSize, getCellSpacing and getMosaicSize for
 * its geometry, and each of those reads the descriptor's image and settings again. Cells are
 * visited column by column and only visible cells are drawn, so hidden cells stay as blank gaps.
 */
package com.valvivan.application.util.draw;

import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class Mosaic {
	/**
	 * Describes one mosaic; every size computation below calls these getters again, so their
	 * answers should not change while a mosaic is built.
	 */
	public static interface IMosaicDescriptor {
		Image getInputImage();
		boolean isCellVisible(int column, int row);
		int getCellRotationDegrees();
		double getCellSpacingRatio();
		int getRowCount();
		int getColumnCount();
	}

	public static BufferedImage generate(IMosaicDescriptor descriptor) {
		Image image = descriptor.getInputImage();
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		Dimension cellSize = getCellSize(descriptor);
		int cellSpacing = getCellSpacing(descriptor);
		Dimension mosaicSize = getMosaicSize(descriptor);
		double angleRadians = descriptor.getCellRotationDegrees() * Math.PI / 180;

		BufferedImage mosaic = new BufferedImage(mosaicSize.width, mosaicSize.height, ImageUtils.getAdaptedBufferedImageType());
		Graphics2D canvas = mosaic.createGraphics();
		AffineTransform initialTransform = canvas.getTransform();

		for (int col = 0; col < descriptor.getColumnCount(); col++) {
			for (int row = 0; row < descriptor.getRowCount(); row++) {
				if (descriptor.isCellVisible(col, row)) {
					// Cell origin skips the leading gap plus one cell and one gap per earlier
					// column; with spacing 8, width 100 and col 2 this gives 8 + 2 * 108 = 224.
					int x = cellSpacing + col * (cellSize.width + cellSpacing);
					int y = cellSpacing + row * (cellSize.height + cellSpacing);

					if (angleRadians != 0) {
						// set up rotation
						canvas.setTransform(initialTransform);
						canvas.translate(x, y);
						// Offsets the unrotated image so it sits centred in the cell, which is at
						// least as large once rotated; integer division drops odd half pixels.
						canvas.translate(
							(cellSize.width - imageWidth) / 2,
							(cellSize.height - imageHeight) / 2
						);
						// Negative angle, turning around the image's own centre.
						canvas.rotate(-angleRadians, imageWidth /2, imageHeight / 2);
						// Undoes the cell origin so the drawImage call at x, y below lands inside
						// the rotated, centred frame.
						canvas.translate(-x, -y);
					}

					canvas.drawImage(
						image,
						x,
						y,
						null
					);
				}
			}
		}
		canvas.dispose();

		return mosaic;
	}

	public static int getCellSpacing(IMosaicDescriptor descriptor) {
		Image image = descriptor.getInputImage();
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		// Spacing is the ratio times the mean of width and height; ratio 0.1 with a 100x60 image
		// gives round(0.1 * 160 / 2) = 8.
		return MathUtils.round(descriptor.getCellSpacingRatio() * (imageWidth + imageHeight) / 2);
	}

	public static Dimension getMosaicSize(IMosaicDescriptor descriptor) {
		Dimension cellSize = getCellSize(descriptor);
		int cellSpacing = getCellSpacing(descriptor);
		// N cells need N + 1 gaps, so the outer edges get spacing too; 3 columns of 100 with
		// spacing 8 give 300 + 32 = 332.
		int mosaicWidth = (descriptor.getColumnCount() * cellSize.width)
				+ ((descriptor.getColumnCount() + 1) * cellSpacing)
		;
		int mosaicHeight = (descriptor.getRowCount() * cellSize.height)
				+ ((descriptor.getRowCount() + 1) * cellSpacing)
		;
		return new Dimension(mosaicWidth, mosaicHeight);
	}

	public static Dimension getCellSize(IMosaicDescriptor descriptor) {
		 Image image = descriptor.getInputImage();
		 int imageWidth = image.getWidth(null);
		 int imageHeight = image.getHeight(null);
		 double angle = descriptor.getCellRotationDegrees() * Math.PI / 180;
		 int cellWidth, cellHeight;

		if (angle != 0) {
		    double sin = Math.abs(Math.sin(angle));
		    double cos = Math.abs(Math.cos(angle));
		    int w = imageWidth;
		    int h = imageHeight;
		    // Bounding box of the rotated image; for 100x60 at 90 degrees, cos is near 0 and sin
		    // 1, giving a 60x100 cell.
		    cellWidth = (int) Math.floor(w * cos + h * sin);
		    cellHeight = (int) Math.floor(h * cos + w * sin);
	   }
		else {
			cellWidth = imageWidth;
			cellHeight = imageHeight;
		}

		return new Dimension(cellWidth, cellHeight);
	}
}
