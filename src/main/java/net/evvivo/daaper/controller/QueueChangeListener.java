package net.evvivo.daaper.controller;

import net.evvivo.binding.core.EventTracker;

/**
 * Any queue change makes the cache directory be rescanned.
 */
final class QueueChangeListener implements EventTracker.Listener {
	private final MediaPlayerController controller;

	QueueChangeListener(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onEvent(Object e) {
		controller.cacheManager.refreshDirectory();
	}

}
