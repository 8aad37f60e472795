package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;

/**
 * Stateless callback that refreshes all play queues on any event.
 */
final class RefreshCallback
implements EventCallback {

    private RefreshCallback() {
        super();
    }

    static final EventCallback INSTANCE = new RefreshCallback();

    @Override
    public final void onEvent(Object e) {
        PlayQueueFragment.refreshAll();
    }

}
