// Stand-in for the phone's runtime (DoJa), not the phone's code: drawing on the canvas's image with java.awt.
// A colour is an int 0xRRGGBB.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public class Graphics {
	// the 16 named colours: black, blue, lime, aqua, red, fuchsia, yellow, white, gray, navy, green, teal, maroon,
	// purple, olive, silver
	private static final int[] NAMED = {0x000000, 0x0000ff, 0x00ff00, 0x00ffff, 0xff0000, 0xff00ff, 0xffff00,
		0xffffff, 0x808080, 0x000080, 0x008000, 0x008080, 0x800000, 0x800080, 0x808000, 0xc0c0c0};
	private final Canvas canvas;
	private final Graphics2D g;

	Graphics(Canvas canvas) {
		this.canvas = canvas;
		g = canvas.screen.createGraphics();
	}

	public static int getColorOfName(int name) {
		return NAMED[name];
	}

	public static int getColorOfRGB(int red, int green, int blue) {
		return red << 16 | green << 8 | blue;
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void fillArc(int x, int y, int width, int height, int start, int angle) {
		g.fillArc(x, y, width, height, start, angle);
	}

	/** Fills with the canvas's background colour. */
	public void clearRect(int x, int y, int width, int height) {
		Color color = g.getColor();
		setColor(canvas.background);
		g.fillRect(x, y, width, height);
		g.setColor(color);
	}

	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y);
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.image, x, y, null);
	}

	/** Draws the part (sx, sy, width, height) of the image at (dx, dy). */
	public void drawImage(Image image, int dx, int dy, int sx, int sy, int width, int height) {
		g.drawImage(image.image, dx, dy, dx + width, dy + height, sx, sy, sx + width, sy + height, null);
	}

	/** Drawing goes to the screen's image at once: unlock shows it. */
	public void lock() {
	}

	public void unlock(boolean forced) {
		Display.refresh();
	}
}
