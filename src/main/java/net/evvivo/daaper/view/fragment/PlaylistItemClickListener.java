/*
 * Passes each row click's raw list position to PlaylistFragment.openItem, which skips the header
 * at position 0 and converts the rest to adapter positions.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class PlaylistItemClickListener implements AdapterView.OnItemClickListener {

    private final PlaylistFragment fragment;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        fragment.openItem(position);
    }

    PlaylistItemClickListener(PlaylistFragment fragment) {
        this.fragment = fragment;
    }
}
