/*
 * Publishes how much of the current song has buffered to the shared preferences store and notifies
 * listeners of bufferProgress. It stops once a 100 percent update has set the controller's
 * playbackPending flag.
 */
package net.evvivo.daaper.controller;

import android.media.MediaPlayer;

/**
 * Turns buffering percent into a value scaled by the song duration stored in songDuration; for
 * example 200000 at 50% gives 100000.
 */
final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	private final MediaPlayerController controller;

	BufferingListener(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		MediaPlayerController controller = this.controller;
		// While playbackPending stays true, every later buffering callback does nothing.
		if(!controller.playbackPending) {
			MediaPlayerBeanController state = controller.stateTracker;
			int elapsedPercent = state.mediaBean.songDuration;
			// Multiplying before dividing keeps precision in integer math. For example, 200000 *
			// 37 / 100 gives 74000.
			elapsedPercent = elapsedPercent * percent / 100;

			controller.preferences.putInteger("bufferProgress", Integer.valueOf(elapsedPercent));
			// The notify comes after the put, so listeners read the value just stored.
			controller.preferences.notifyListeners("bufferProgress", false);

			if(!controller.playbackPending && percent == 100) {
				controller.playbackPending = true;
			}
		}
	}

}
