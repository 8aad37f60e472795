package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventCallback;

/**
 * Hides the loading state before refreshing the song details.
 */
final class ReloadPlayerCallback
implements EventCallback {

    private final PlayerFragment fragment;

    @Override
    public final void onEvent(Object e) {
        PlayerFragment playerFragment = this.fragment;
        playerFragment.hideLoading();
        playerFragment.refreshSongDetails();
    }

    ReloadPlayerCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
