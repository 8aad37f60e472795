package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

/**
 * Stateless callback that hands any event to PlayQueueFragment.noop, which ignores it.
 */
final class RefreshCallback
implements EventTracker.ValueListener<Integer> {

    private RefreshCallback() {
        super();
    }

    static final EventTracker.ValueListener<Integer> INSTANCE = new RefreshCallback();

    @Override
    public final void onValue(Integer e) {
        PlayQueueFragment.noop();
    }

}
