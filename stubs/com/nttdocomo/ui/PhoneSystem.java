// Stand-in for the phone's runtime (DoJa), not the phone's code: keeps the phone's attributes (0 backlight,
// 1 vibrator, 3 mail) and says what the phone would do.
package com.nttdocomo.ui;

public class PhoneSystem {
	private static final int[] ATTRIBUTES = new int[16];

	public static void setAttribute(int attribute, int value) {
		ATTRIBUTES[attribute] = value;
		System.out.println("PhoneSystem: attribute " + attribute + " = " + value);
	}

	public static int getAttribute(int attribute) {
		return ATTRIBUTES[attribute];
	}
}
