package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

/**
 * Song events reload the list without a full rebuild.
 */
final class RefreshCallback2 implements EventTracker.ValueListener<Long> {
    private final SongListFragment fragment;
    
    RefreshCallback2(final SongListFragment fragment) { this.fragment = fragment; }
    
    @Override
    public final void onValue(final Long parameter) {
        this.fragment.refreshList2();
    }
}
