/*
 * Sets a pending scroll on the play queue fragment each time the event fires.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class PendingScrollCallback
implements EventTracker.ValueListener<Void> {

    private final PlayQueueFragment owner;

    PendingScrollCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onValue(final Void e) {
        this.owner.markPendingScroll();
    }

}
