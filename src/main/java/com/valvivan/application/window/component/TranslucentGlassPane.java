package com.valvivan.application.window.component;

import java.awt.Graphics;

/**
 * A glass pane covered with its background colour at its opacity.
 */
public class TranslucentGlassPane extends TransparentPanel {

	private static final long serialVersionUID = 1L;

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
