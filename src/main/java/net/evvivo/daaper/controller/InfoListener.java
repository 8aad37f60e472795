/*
 * Shared stateless info listener. Its return value, taken from MediaPlayerController.isDisabled(),
 * tells the media player whether the info event was handled.
 */
package net.evvivo.daaper.controller;

import android.media.MediaPlayer;

final class InfoListener implements MediaPlayer.OnInfoListener {
	static final MediaPlayer.OnInfoListener INSTANCE = new InfoListener();

	private InfoListener() {}

	@Override
	public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		return MediaPlayerController.isDisabled();
	}

}
