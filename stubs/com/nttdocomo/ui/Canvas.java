// Stand-in for the phone's runtime (DoJa), not the phone's code: a canvas that draws into a 240x240 image,
// with the soft key labels shown under it and the keypad's state.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {
	/** The screen: what the window shows. */
	public final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
	/** The soft key labels, shown under the screen. */
	public final String[] softLabels = new String[2];
	int background = 0xffffff;
	private volatile int keys;
	private final Graphics graphics = new Graphics(this);

	public Graphics getGraphics() {
		return graphics;
	}

	public int getWidth() {
		return screen.getWidth();
	}

	public int getHeight() {
		return screen.getHeight();
	}

	public void setSoftLabel(int key, String label) {
		softLabels[key] = label;
		Display.refresh();
	}

	public void setBackground(int color) {
		background = color;
	}

	/** Bit k is set while key code k is held. */
	public int getKeypadState() {
		return keys;
	}

	/** A key event as the phone hands it to the canvas: type 0 pressed, 1 released; param the key code. */
	public void processEvent(int type, int param) {
		if (type == 0) {
			keys |= 1 << param;
			if (IApplication.getCurrentApp() instanceof MApplication) {
				((MApplication) IApplication.getCurrentApp()).activate();
			}
		} else {
			keys &= ~(1 << param);
		}
	}

	public abstract void paint(Graphics g);
}
