/*
 * Reloads the play queue cursors and redraws the list when a `Boolean` event arrives.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.model.PlayQueueAdapter;
import net.evvivo.task.EventTracker;

final class ReloadCallback
implements EventTracker.ValueListener<Boolean> {

    private final PlayQueueFragment owner;

    /**
     * The event value is ignored. The cursors are reloaded before the redraw, so the list shows
     * the new data.
     */
    @Override
    public final void onValue(Boolean e) {
        PlayQueueAdapter adapter = this.owner.adapter;
        adapter.playQueueCursor.loadCursors();
        adapter.notifyDataSetChanged();
    }

    ReloadCallback(PlayQueueFragment owner) {
        super();
        this.owner = owner;
    }

}
