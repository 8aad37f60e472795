/*
 * Routes a tap on an artist row to ArtistFragment.onArtistClicked and passes the list position
 * unchanged, with the header row included.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class ArtistItemClickListener implements AdapterView.OnItemClickListener {

    private final ArtistFragment artist;

    ArtistItemClickListener(ArtistFragment artist) {
        this.artist = artist;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        artist.onArtistClicked(position);
    }
}
