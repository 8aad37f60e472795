/*
 * Forwards a tap on a song-list row to SongListFragment.playSongAtPosition with the raw list
 * position, leaving header handling to that method.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class SongClickListener implements AdapterView.OnItemClickListener {
    private final SongListFragment fragment;
    
    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        this.fragment.playSongAtPosition(position);
    }
    
    SongClickListener(final SongListFragment fragment) { this.fragment = fragment; }
}
