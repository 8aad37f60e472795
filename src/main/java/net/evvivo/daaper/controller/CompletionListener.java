/*
 * Forwards the media player's end-of-track callback to the controller's resumePlayback and keeps
 * no state of its own.
 */
package net.evvivo.daaper.controller;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	private final MediaPlayerController controller;

	CompletionListener(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		controller.resumePlayback();
	}
}
