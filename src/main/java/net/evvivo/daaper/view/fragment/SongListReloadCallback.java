/*
 * Bridges dbSong value changes to SongListFragment.reloadList; the value is ignored and every
 * change triggers a full reload.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class SongListReloadCallback implements EventTracker.ValueListener<Long> {
    private final SongListFragment fragment;
    
    SongListReloadCallback(final SongListFragment fragment) { this.fragment = fragment; }
    
    @Override
    public final void onValue(final Long parameter) {
        this.fragment.reloadList();
    }
}
