package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventHandler;

/**
 * Redraws the list and always reports the event as handled.
 */
final class NotifyCallback
implements EventHandler {

    private final PlayQueueFragment owner;

    NotifyCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean handle(final Object e) {
        this.owner.adapter.notifyDataSetChanged();
        return true;
    }

}
