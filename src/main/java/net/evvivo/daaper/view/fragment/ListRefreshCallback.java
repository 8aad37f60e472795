package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;

/**
 * Makes the fragment scroll on its next pass instead of scrolling right away.
 */
final class ListRefreshCallback
implements EventCallback {

    private final PlayQueueFragment owner;

    ListRefreshCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onEvent(final Object e) {
        this.owner.markPendingScroll();
    }

}
