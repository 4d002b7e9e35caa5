// Stand-in for the phone's runtime (DoJa), not the phone's code: a sound keeps its URL; the phone would play its data.
package com.nttdocomo.ui;

import java.io.IOException;
import javax.microedition.io.Connector;

public class MediaSound {
	final String url;

	MediaSound(String url) {
		this.url = url;
	}

	/** The sound's data must be there. */
	public void use() throws IOException {
		Connector.openInputStream(url).close();
	}
}
