/*
 * Paints a Swing panel and all of its children through a copy of the graphics whose composite
 * blends at the stored opacity, so one value fades the whole subtree.
 */
package com.valvivan.application.window.component;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel painted, with its children, at a given opacity between 0 (invisible) and 1.
 */
public class TransparentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private float opacity = 1f;

	public TransparentPanel() {
		// Not opaque, so Swing also paints what lies behind the panel, which shows through once
		// the opacity drops below 1.
		setOpaque(false);
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		// Clamped into 0 to 1, for example 1.5 becomes 1 and -0.2 becomes 0.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
		repaint();
	}

	@Override
	public void paint(Graphics g) {
		// Works on a copy, so the composite set here does not stay on the caller's graphics; the
		// finally block disposes the copy.
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			super.paint(g2d);
		} finally {
			g2d.dispose();
		}
	}
}
