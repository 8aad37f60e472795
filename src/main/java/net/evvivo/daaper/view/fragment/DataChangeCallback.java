package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.model.PlayQueueAdapter;
import net.evvivo.daaper.model.PlayqueueItemDelegate;
import net.evvivo.task.EventTracker;

/**
 * Reacts to data change codes from the adapter.
 */
final class DataChangeCallback
implements EventTracker.ValueListener<Integer> {

    private final PlayQueueFragment owner;

    @Override
    public final void onValue(Integer e) {
        PlayQueueFragment fragment = this.owner;
        // Only code 8 is handled: every cached group item, filtered ones included, is reloaded
        // before the redraw. Other codes are ignored, and a non-Integer event throws.
        switch(e.intValue()) {
            case 8 : {
                PlayQueueAdapter adapter = fragment.adapter;
                for (PlayqueueItemDelegate item : adapter.groupItems.values()) {
                    item.reset();
                }
                for (PlayqueueItemDelegate item : adapter.filteredGroupItems.values()) {
                    item.reset();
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
