/*
 * Restarts playback through the controller's restartWithFormat, passing false, whenever it is run.
 */
package net.evvivo.daaper.controller;

final class PlaybackRunnable implements Runnable {
	private final MediaPlayerController controller;

	PlaybackRunnable(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		controller.restartWithFormat(false);
	}
}
