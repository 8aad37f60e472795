/*
 * Passes a pick from an album's dialog menu back to AlbumFragment, along with the adapter row that
 * was fixed when the dialog was built.
 */
package net.evvivo.daaper.view.fragment;

import android.content.DialogInterface;

final class AlbumDialogClickListener implements DialogInterface.OnClickListener {

    private final AlbumFragment album;
    private final int position;

    AlbumDialogClickListener(AlbumFragment album, int position) {
        this.album = album;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index in which is ignored, since that menu holds a single entry.
        album.selectEntireAlbum(position);
    }
}
