/*
 * Routes a long press on an artist row to ArtistFragment, whose boolean result tells the list
 * whether the press was consumed; it is false only for the header row.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class ArtistItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final ArtistFragment artist;

    ArtistItemLongClickListener(ArtistFragment artist) {
        this.artist = artist;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return artist.onArtistLongClicked(position);
    }
}
