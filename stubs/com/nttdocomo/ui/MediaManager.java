// Stand-in for the phone's runtime (DoJa), not the phone's code: media from their URLs.
package com.nttdocomo.ui;

public class MediaManager {
	public static MediaImage getImage(String url) {
		return new MediaImage(url);
	}

	public static MediaSound getSound(String url) {
		return new MediaSound(url);
	}
}
