/*
 * Refreshes the cache manager's directory each time a Long value arrives from the event tracker;
 * the value itself is ignored.
 */
package net.evvivo.daaper.controller;

import net.evvivo.task.EventTracker;

final class QueueChangeListener implements EventTracker.ValueListener<Long> {
	private final MediaPlayerController controller;

	QueueChangeListener(MediaPlayerController controller) {
		this.controller = controller;
	}

	@Override
	public final void onValue(Long e) {
		controller.cacheManager.refreshDirectory();
	}

}
