// Stand-in for the phone's runtime (DoJa), not the phone's code: keeps the sound and says what the phone would play.
package com.nttdocomo.ui;

public class AudioPresenter {
	private MediaSound sound;

	public static AudioPresenter getAudioPresenter() {
		return new AudioPresenter();
	}

	public void setSound(MediaSound sound) {
		this.sound = sound;
	}

	public void play() {
		System.out.println("AudioPresenter: play " + sound.url);
	}

	public void stop() {
		System.out.println("AudioPresenter: stop " + sound.url);
	}
}
