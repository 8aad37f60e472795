/*
 * Routes a tap on an album row to AlbumFragment.onAlbumClicked and passes the list position
 * unchanged, with the header row included.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class AlbumItemClickListener implements AdapterView.OnItemClickListener {

    private final AlbumFragment album;

    AlbumItemClickListener(AlbumFragment album) {
        this.album = album;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        album.onAlbumClicked(position);
    }
}
