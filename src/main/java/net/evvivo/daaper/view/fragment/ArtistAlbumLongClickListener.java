/*
 * On a long press, this fills the main activity's browser query form with the current song's
 * artist and album, then installs the form's submit and reset listeners. If the bean is the
 * controller's shared default song, or either name is null, nothing changes. The press is reported
 * as handled in every case.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.Button;

import net.evvivo.daaper.ArtworkQuerySubmitListener;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.ResetQueryClickListener;

final class ArtistAlbumLongClickListener implements View.OnLongClickListener {

    private final PlayerFragment fragment;

    @Override
    public final boolean onLongClick(View v) {
        // The published bean keeps the artist name in artistName and the album name in albumName.
        String artistName = fragment.mediaBean == MediaPlayerController.defaultSong
                ? null : fragment.mediaBean.artistName;
        String albumName = fragment.mediaBean == MediaPlayerController.defaultSong
                ? null : fragment.mediaBean.albumName;
        MainActivity mainActivity = (MainActivity) fragment.getActivity();
        // Both names must be present, so a half-filled query form is never shown.
        if (artistName != null && albumName != null) {
            mainActivity.queryLabel1.setText(mainActivity.getResources().getString(R.string.artist));
            mainActivity.queryLabel2.setText(mainActivity.getResources().getString(R.string.album));
            mainActivity.queryEdit1.setText(artistName);
            mainActivity.queryEdit2.setText(albumName);
            // The form is shown first. Each long press then installs fresh submit and reset
            // listeners, which replace any set by an earlier press.
            mainActivity.browserQueryContainer.setVisibility(View.VISIBLE);
            ((Button) mainActivity.findViewById(R.id.browserQuerySubmit)).setOnClickListener(
                    new ArtworkQuerySubmitListener(mainActivity));
            ((Button) mainActivity.findViewById(R.id.browserQueryReset)).setOnClickListener(
                    new ResetQueryClickListener(mainActivity));
        }
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }

    ArtistAlbumLongClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
