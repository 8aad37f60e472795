/*
 * Reacts to a bitmap event by hiding the player's loading indicator and redrawing the song
 * details.
 */
package net.evvivo.daaper.view.fragment;

import android.graphics.Bitmap;

import net.evvivo.task.EventTracker;

final class ReloadPlayerCallback
implements EventTracker.ValueListener<Bitmap> {

    private final PlayerFragment fragment;

    /**
     * The bitmap itself is not used here; the event only triggers the two steps.
     */
    @Override
    public final void onValue(Bitmap e) {
        PlayerFragment playerFragment = this.fragment;
        playerFragment.hideLoading();
        playerFragment.refreshSongDetails();
    }

    ReloadPlayerCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
