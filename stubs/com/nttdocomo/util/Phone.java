// Stand-in for the phone's runtime (DoJa), not the phone's code: says the call that the phone would make.
package com.nttdocomo.util;

public class Phone {
	public static void call(String number) {
		System.out.println("Phone: call " + number);
	}
}
