// Stand-in for the phone's runtime (DoJa), not the phone's code: a desktop font of the size that the font type's
// size bits (0x100 small, 0x200 medium, 0x300 large) give.
package com.nttdocomo.ui;

import java.awt.font.FontRenderContext;

public class Font {
	private static final int[] SIZES = {16, 12, 16, 24};
	final java.awt.Font awt;

	private Font(java.awt.Font awt) {
		this.awt = awt;
	}

	public static Font getFont(int type) {
		int size = type >> 8 & 0xf;
		return new Font(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, size < SIZES.length ? SIZES[size] : 16));
	}

	public int stringWidth(String text) {
		return (int) awt.getStringBounds(text, new FontRenderContext(null, false, false)).getWidth();
	}
}
