package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;

/**
 * Marks the song duration as known so the refresh can show it.
 */
final class ShowPlayerCallback
implements EventCallback {

    private final PlayerFragment fragment;

    @Override
    public final void onEvent(Object e) {
        PlayerFragment playerFragment = this.fragment;
        playerFragment.songDurationReady = true;
        playerFragment.refreshSongDetails();
    }

    ShowPlayerCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
