/*
 * Reacts to a lyrics text value by marking the player fragment's song duration as ready and
 * redrawing its song details.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class LyricsTextCallback
implements EventTracker.ValueListener<String> {

    private final PlayerFragment fragment;

    /**
     * The text is not read; the flag is set before the refresh so that the refresh sees it.
     */
    @Override
    public final void onValue(String e) {
        PlayerFragment playerFragment = this.fragment;
        playerFragment.songDurationReady = true;
        playerFragment.refreshSongDetails();
    }

    LyricsTextCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
