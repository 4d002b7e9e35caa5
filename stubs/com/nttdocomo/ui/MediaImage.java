// Stand-in for the phone's runtime (DoJa), not the phone's code: an image read through Connector from its URL and
// decoded with javax.imageio.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class MediaImage {
	private final String url;
	private Image image;

	MediaImage(String url) {
		this.url = url;
	}

	public void use() throws IOException {
		try (InputStream in = Connector.openInputStream(url)) {
			BufferedImage decoded = ImageIO.read(in);
			if (decoded == null) {
				throw new IOException("not an image: " + url);
			}
			image = new Image(decoded);
		}
	}

	public Image getImage() {
		return image;
	}

	public void unuse() {
		image = null;
	}

	public void dispose() {
		unuse();
	}
}
