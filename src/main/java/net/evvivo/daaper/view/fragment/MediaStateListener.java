/*
 * Stores each incoming song bean on the player fragment and treats its count as a signal code.
 * Code 0 shows default info, 2 means a song's duration is known, and 3 carries a playback time.
 * Any other code only replaces the stored bean. After handling, every bean except the shared
 * default is reset, so every field needed here must be read before this method returns.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.daaper.model.SongDetails;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;

final class MediaStateListener implements EventTracker.ValueListener<SongDetails> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(SongDetails details) {
        fragment.mediaBean = details;
        Strings.format("mediaPlayerBean signal %d", details.getCount());
        // For example, count 2 with songDuration 215000 sets the seek bar max to 215000, and the
        // total-time label is formatted from the same value.
        switch (details.getCount()) {
            case 0:
                fragment.showDefaultInfo();
                break;
            case 2:
                fragment.serverChanged();
                fragment.songDurationReady = true;
                // Any info-button state above zero refreshes the details for the new song; state 0
                // skips the refresh.
                if (fragment.infoButton.getState() > 0) {
                    fragment.refreshSongDetails();
                }
                fragment.updateSongInfo();
                fragment.updateSeekBarTouch();
                // The song duration sets the seek bar range.
                fragment.songSeekBar.setMax(details.songDuration);
                // totalTimeText can be null, so it is checked before use.
                if (fragment.totalTimeText != null) {
                    fragment.totalTimeText.setText(DialogUtils.formatTime(details.songDuration));
                }
                break;
            case 3:
                // On this signal seekPosition holds the current playback time.
                int currentTime = details.seekPosition;
                String.format("seek time adjusted %s", DialogUtils.formatTime(currentTime));
                fragment.serverChanged();
                // Only info-button state 1 resets displayMode to 0 before refreshing; other states
                // keep the current mode and skip the refresh.
                if (fragment.infoButton.getState() == 1) {
                    fragment.displayMode = 0;
                    fragment.refreshSongDetails();
                }
                fragment.updateCurrentTime(currentTime);
                fragment.songSeekBar.setProgress(currentTime);
                break;
        }
        // the shared default instance is never recycled
        if (details != MediaPlayerController.defaultSong) {
            details.reset();
        }
    }

    MediaStateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
