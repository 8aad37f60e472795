/*
 * After preparation, and only when the queue's current format is not accepted by
 * isFormatSupported, saves the player's real duration with vbr false. On JELLY_BEAN_MR2 and up it
 * also marks the session playing at the current position and refreshes the artwork.
 */
package net.evvivo.daaper.controller;

import android.media.MediaPlayer;
import android.os.Build;

import net.evvivo.lib.android.AppUtils;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
	private final MediaPlayerController controller;

	PreparedListener(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onPrepared(MediaPlayer mediaPlayer) {
		MediaPlayerController controller = this.controller;
		MediaPlayerBeanController stateTracker = controller.stateTracker;
		if(!controller.isFormatSupported(controller.playQueue.navigator.getFormat())) {
			stateTracker.saveSongDuration(mediaPlayer.getDuration(), false);
			if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				stateTracker.setPlaybackState(3, controller.getCurrentPosition());
				// Passing null makes onArtworkLoaded re-send the stored cover for the same album,
				// or load new art otherwise.
				stateTracker.onArtworkLoaded(null);
			}
		}
	}
}
