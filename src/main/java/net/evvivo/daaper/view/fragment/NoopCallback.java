package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

/**
 * Stateless callback that hands any event to PlayQueueFragment.noop, which ignores it.
 */
final class NoopCallback
implements EventTracker.ValueListener<Integer> {

    private NoopCallback() {
        super();
    }

    /**
     * One shared instance serves every registration since it keeps no state.
     */
    static final EventTracker.ValueListener<Integer> INSTANCE = new NoopCallback();

    @Override
    public final void onValue(Integer e) {
        PlayQueueFragment.noop();
    }

}
