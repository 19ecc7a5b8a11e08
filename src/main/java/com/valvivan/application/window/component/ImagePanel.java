package com.valvivan.application.window.component;

import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Paints an image over the panel, stretched or with its ratio kept and centred.
 */
public class ImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private Image image;
	private boolean preservingRatio = false;
	private boolean scalingQualitHigh = false;

	public ImagePanel() {
	}

	public ImagePanel(Image image) {
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public void setPreservingRatio(boolean preservingRatio) {
		this.preservingRatio = preservingRatio;
		repaint();
	}

	public boolean isScalingQualitHigh() {
		return scalingQualitHigh;
	}

	public void setScalingQualitHigh(boolean scalingQualitHigh) {
		this.scalingQualitHigh = scalingQualitHigh;
		repaint();
	}

	/**
	 * The image size, unless a preferred size was set.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || image == null) {
			return super.getPreferredSize();
		}
		return new Dimension(image.getWidth(null), image.getHeight(null));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Image imageToPaint = image;
		if (imageToPaint != null) {
			paintImage(g, imageToPaint);
		}
	}

	protected void paintImage(Graphics g, Image imageToPaint) {
		Rectangle bounds = getImageDestinationBounds(imageToPaint);
		if (scalingQualitHigh) {
			ImageUtils.drawSmoothlyScaled((Graphics2D) g, imageToPaint, bounds.x, bounds.y, bounds.width, bounds.height);
		} else {
			g.drawImage(imageToPaint, bounds.x, bounds.y, bounds.width, bounds.height, null);
		}
	}

	/**
	 * @return where the image is painted: the whole panel, or the largest area of the image's
	 *         ratio centred in it.
	 */
	protected Rectangle getImageDestinationBounds(Image imageToPaint) {
		Dimension panelSize = getSize();
		if (!preservingRatio) {
			return new Rectangle(panelSize);
		}
		return MathUtils.scaleToFitInside(new Dimension(imageToPaint.getWidth(null), imageToPaint.getHeight(null)), panelSize);
	}
}
