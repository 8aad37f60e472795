/*
 * Lets another view start play or pause by passing the click to the player's shared click
 * listener.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class PlayClickListener
implements View.OnClickListener {

    private final PlayerFragment fragment;

    /**
     * The play/pause button is passed in place of the clicked view, so the shared listener handles
     * this exactly like a tap on that button.
     */
    @Override
    public final void onClick(View v) {
        PlayerFragment playerFragment = this.fragment;
        playerFragment.clickListener.onClick(playerFragment.playPauseButton);
    }

    PlayClickListener(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
