package net.evvivo.daaper.view.fragment;

import net.evvivo.state.event.EventTracker;

/**
 * Song events reload the list without a full rebuild.
 */
final class RefreshCallback2 implements EventTracker.EventCallback {
    private final SongListFragment fragment;
    
    RefreshCallback2(final SongListFragment fragment) { this.fragment = fragment; }
    
    @Override
    public final void onEvent(final Object parameter) {
        this.fragment.refreshList2();
    }
}
