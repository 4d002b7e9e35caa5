// Stand-in for the phone's runtime (DoJa), not the phone's code: shows the current canvas and its soft key labels
// in a window where a display exists (none when headless), and hands the window's keys to the canvas: digits,
// * and #, the arrows, Enter (select), F1 and F2 (soft keys); M changes the mail attribute as arriving mail would.
package com.nttdocomo.ui;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Display {
	private static Canvas current;
	private static Frame window;

	public static void setCurrent(Canvas canvas) {
		current = canvas;
		if (window == null && !GraphicsEnvironment.isHeadless()) {
			window = new Frame();
			window.add(new java.awt.Canvas() {
				public void paint(java.awt.Graphics g) {
					g.drawImage(current.screen, 0, 0, null);
					g.drawString(current.softLabels[0] == null ? "" : current.softLabels[0], 4, 256);
					g.drawString(current.softLabels[1] == null ? "" : current.softLabels[1], 160, 256);
				}

				public void update(java.awt.Graphics g) {
					paint(g);
				}
			});
			window.getComponent(0).setPreferredSize(new java.awt.Dimension(240, 264));
			window.getComponent(0).setFocusable(false);
			window.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_M) {
						PhoneSystem.setAttribute(3, (PhoneSystem.getAttribute(3) + 1) % 3);
					} else {
						key(e, 0);
					}
				}

				public void keyReleased(KeyEvent e) {
					key(e, 1);
				}
			});
			window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			window.pack();
			window.setVisible(true);
		}
		refresh();
	}

	/** Hands a window key that the phone has to the canvas: type 0 pressed, 1 released. */
	static void key(KeyEvent e, int type) {
		int code = code(e);
		if (code >= 0) {
			current.processEvent(type, code);
		}
	}

	/** The key code of a window key, -1 for none. */
	static int code(KeyEvent e) {
		char c = e.getKeyChar();
		int key = e.getKeyCode();
		if (c >= '0' && c <= '9') return c - '0';
		if (c == '*') return 10;
		if (c == '#') return 11;
		if (key >= KeyEvent.VK_LEFT && key <= KeyEvent.VK_DOWN) return 16 + key - KeyEvent.VK_LEFT;
		if (key == KeyEvent.VK_ENTER) return 20;
		if (key == KeyEvent.VK_F1) return 21;
		if (key == KeyEvent.VK_F2) return 22;
		return -1;
	}

	static void refresh() {
		if (window != null) {
			window.getComponent(0).repaint();
		}
	}

	static void close() {
		if (window != null) {
			window.dispose();
			window = null;
		}
	}
}
