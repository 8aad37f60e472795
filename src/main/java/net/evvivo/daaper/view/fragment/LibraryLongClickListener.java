/*
 * Long-press handler for the song list. For any row but the header at position 0, it collapses the
 * player unless the player toggle is checked. If the song list is not already shown, it hands the
 * pressed row's artist and song to the activity as a restore bundle of list type 4 named Library.
 */
package net.evvivo.daaper.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evvivo.daaper.MainActivity;

final class LibraryLongClickListener implements AdapterView.OnItemLongClickListener {
    private final SongListFragment fragment;
    
    @Override
    public final boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
        final SongListFragment fragment = this.fragment;
        // Returning false for the header leaves the long press unconsumed.
        if (position == 0) { return false; }
        
        final MainActivity activity = (MainActivity)fragment.getActivity();
        if (!activity.playerToggle.isChecked()) {
            activity.collapsePlayer();
        }

        // The position goes to the ListView itself, not to the SongIndexAdapter, so it is used as
        // is, unlike playSongAtPosition, which subtracts one.
        final Cursor cursor = (Cursor)fragment.getListView().getItemAtPosition(position);
        
        if (!activity.isSongListShown()) {
            final Bundle state = new Bundle();
            final String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
            final String songName = cursor.getString(cursor.getColumnIndex("song_name"));
            state.putString("listConstraint", artistName);
            state.putString("songConstraint", songName);
            state.putInt("listType", 4);
            state.putString("listName", "Library");
            activity.onRestore(state);
        }
        
        // The press is consumed even when the song list is already shown and nothing is restored.
        return true;
    }
    
    LibraryLongClickListener(final SongListFragment fragment) { this.fragment = fragment; }
}
