// Stand-in for the phone's runtime (DoJa), not the phone's code: a dialog printed on standard output. A yes/no
// dialog (type 3) reads its answer from standard input: "y" is yes (4), anything else or no input is no (8);
// the others answer OK (1).
package com.nttdocomo.ui;

import java.io.IOException;

public class Dialog {
	private final int type;
	private final String title;
	private String text = "";

	public Dialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int show() {
		System.out.println("[" + title + "] " + text);
		if (type != 3) {
			return 1;
		}
		StringBuilder answer = new StringBuilder();
		try {
			for (int c; (c = System.in.read()) >= 0 && c != '\n'; ) {
				answer.append((char) c);
			}
		} catch (IOException e) {
			return 8;
		}
		return answer.toString().trim().equals("y") ? 4 : 8;
	}
}
