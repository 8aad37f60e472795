/*
 * Forwards a long press on the play button to SongSelectionFragment.handlePlayLongClick, whose
 * result decides whether the press is consumed.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class PlayButtonLongClickListener implements View.OnLongClickListener {
    private final SongSelectionFragment fragment;
    
    @Override
    public final boolean onLongClick(final View v) {
        return this.fragment.handlePlayLongClick();
    }
    
    PlayButtonLongClickListener(final SongSelectionFragment fragment) { this.fragment = fragment; }
}
