package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;
import net.evvivo.daaper.model.PlayQueueAdapter;

/**
 * Reloads the adapter's data source and then redraws the list.
 */
final class ReloadCallback
implements EventCallback {

    private final PlayQueueFragment owner;

    @Override
    public final void onEvent(Object e) {
        PlayQueueAdapter adapter = this.owner.adapter;
        adapter.dataSource.reload();
        adapter.notifyDataSetChanged();
    }

    ReloadCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

}
