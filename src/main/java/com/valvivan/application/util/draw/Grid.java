/*
 * Splits a width-by-height area into columnCount by rowCount cells whose edges are rounded from
 * exact fractional positions. Neighbouring cells compute their shared edge with the same formula,
 * so cells tile the area with no gaps or overlaps. drawLines takes its inner lines from getCell,
 * and drawBorder outlines the outer edge.
 */
package com.valvivan.application.util.draw;

import com.valvivan.application.util.MathUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class Grid {

	private int columnCount;
	private int rowCount;
	private int width;
	private int height;

	public Grid(int columnCount, int rowCount, int width, int height) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.width = width;
		this.height = height;
	}

	public void drawBorder(Graphics2D g2d) {
		// One is subtracted because drawRect covers width+1 by height+1 pixels.
		g2d.drawRect(0, 0, width - 1, height - 1);
	}

	public void drawLines(Graphics2D g2d) {
		// Only the columnCount-1 inner lines are drawn here; the outer edges belong to drawBorder.
		for (int i = 0; i < columnCount - 1; i++) {
			int x1 = getCell(i + 1, 0).x;
			int y1 = 0;
			int x2 = x1;
			int y2 = height;

			g2d.drawLine(x1, y1, x2, y2);
		}
		for (int i = 0; i < rowCount - 1; i++) {
			int x1 = 0;
			int y1 = getCell(0, i + 1).y;
			int x2 = width;
			int y2 = y1;

			g2d.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Example: width 10 in 3 columns gives edges at 0, 3.33, 6.67 and 10, rounded to 0, 3, 7 and
	 * 10, so the cell widths are 3, 4 and 3.
	 */
	public Rectangle getCell(int column, int row) {
		int x1 = MathUtils.round((double) column * width / columnCount);
		int x2 = MathUtils.round((double) (column + 1) * width / columnCount);
		int y1 = MathUtils.round((double) row * height / rowCount);
		int y2 = MathUtils.round((double) (row + 1) * height / rowCount);
		Rectangle result = new Rectangle();

		result.x = x1;
		result.y = y1;
		result.width = x2 - x1;
		result.height = y2 - y1;
		return result;
	}
}
