package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;
import net.evvivo.daaper.model.PlayQueueAdapter;
import net.evvivo.daaper.model.QueueItem;

/**
 * Reacts to data change codes from the adapter.
 */
final class DataChangeCallback
implements EventCallback {

    private final PlayQueueFragment owner;

    @Override
    public final void onEvent(Object e) {
        PlayQueueFragment fragment = this.owner;
        // Only code 8 is handled: every cached group and child item is invalidated before the
        // redraw. Other codes are ignored, and a non-Integer event throws.
        switch(((Integer) e).intValue()) {
            case 8 : {
                PlayQueueAdapter adapter = fragment.adapter;
                for (QueueItem item : adapter.groupItems.values()) {
                    item.invalidate();
                }
                for (QueueItem item : adapter.childItems.values()) {
                    item.invalidate();
                }
                fragment.adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    DataChangeCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

}
