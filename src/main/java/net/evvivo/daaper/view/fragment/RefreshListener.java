package net.evvivo.daaper.view.fragment;

import net.evvivo.events.core.EventTracker;

/**
 * Any change on the watched property redraws the progress wheel; the new value is ignored.
 */
final class RefreshListener implements EventTracker.Listener {

    private final PlayerFragment fragment;

    @Override
    public final void onChanged(Object b) {
        fragment.updateProgressWheel();
    }

    RefreshListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
