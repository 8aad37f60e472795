/*
 * Redraws the play queue list whenever a `Boolean` event arrives, whatever its value.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class NotifyCallback
implements EventTracker.ConsumableListener<Boolean> {

    private final PlayQueueFragment owner;

    NotifyCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

    /**
     * Always returns true, so every event is consumed.
     */
    @Override
    public final boolean consume(final Boolean e) {
        this.owner.adapter.notifyDataSetChanged();
        return true;
    }

}
