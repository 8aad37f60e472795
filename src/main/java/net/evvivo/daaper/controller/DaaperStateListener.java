/*
 * Shows or hides a progress dialog as integer state values arrive from an event tracker. A value
 * of 0 hides it, and 1 shows it with the context read from the daaperStateContext preference.
 */
package net.evvivo.daaper.controller;

import net.evvivo.task.EventTracker;
import net.evvivo.daaper.AccountHelper;
import net.evvivo.daaper.UpdateProgressDialog;

final class DaaperStateListener implements EventTracker.ValueListener<Integer> {
	private final MediaPlayerController controller;
	private final UpdateProgressDialog stateHandler;

	DaaperStateListener(MediaPlayerController controller, UpdateProgressDialog stateHandler) {
		this.controller = controller;
		this.stateHandler = stateHandler;
	}

	@Override
	public final void onValue(Integer stateObject) {
		MediaPlayerController controller = this.controller;
		UpdateProgressDialog stateHandler = this.stateHandler;
		// A null value throws here when it is unboxed.
		int state = stateObject.intValue();
		new StringBuilder("daaperState received ").append(state);
		// Any value other than 0 or 1 leaves the dialog as it is.
		switch(state) {
			case 0:
				stateHandler.updateVisibility(null, false);
				break;
			case 1:
				stateHandler.updateVisibility(controller.preferences.get("daaperStateContext", AccountHelper.getContextKey()), true);
				break;
		}
	}
}
