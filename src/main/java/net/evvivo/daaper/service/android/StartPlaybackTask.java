/*
 * Pre-Gingerbread retry for a stalled preparation: it resets the service's player and prepares the
 * same data source again.
 */
package net.evvivo.daaper.service.android;

final class StartPlaybackTask implements Runnable {

	private final DaapMediaPlayerService service;

	@Override
	public final void run() {
		DaapMediaPlayerService player = this.service;
		player.resetPlayer();
		player.prepare();
	}

	StartPlaybackTask(final DaapMediaPlayerService service) {
		this.service = service;
	}

}
