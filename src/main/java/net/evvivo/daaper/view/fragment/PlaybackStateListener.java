/*
 * Updates the player fragment's controls for each player-state code, after first storing the code
 * in playerState. Code -1 clears buffer progress and server info. Codes 0 and 5 stop progress
 * updates and show the play icon. Code 1 clears the bars at track start. Code 4 starts progress
 * updates, and codes 2 and 4 both show the pause icon.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.MediaPlayerController;
import net.evvivo.task.EventTracker;

final class PlaybackStateListener implements EventTracker.ValueListener<Integer> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(Integer newValue) {
        fragment.playerState = newValue;
        switch (fragment.playerState) {
            case -1:
                // If there is no real song, or the controller cannot play its format, the seek bar
                // is zeroed; otherwise its position is kept.
                if (fragment.mediaBean == MediaPlayerController.defaultSong || !fragment.mediaPlayerController.isFormatSupported(fragment.mediaBean.format)) {
                    fragment.songSeekBar.setProgress(0);
                }
                // The stored buffer progress is set to 0 before notifyKeep is called for the same
                // key.
                fragment.preferences.putInteger("bufferProgress", 0);
                fragment.preferences.notifyKeep("bufferProgress");
                fragment.serverAddress = "";
                fragment.serverName = "";
                break;
            case 0:
            case 5:
                fragment.stopProgressUpdates();
                // playPauseButton and currentTimeText can both be null, so every use of them is
                // guarded.
                if (fragment.playPauseButton != null) {
                    fragment.playPauseButton.setImageResource(R.drawable.play_control);
                }
                if (fragment.currentTimeText != null) {
                    fragment.currentTimeText.reset();
                }
                break;
            case 1:
                // Only a seekPosition of zero clears the bars, so a mid-track state 1 keeps its
                // progress.
                if (fragment.mediaBean.seekPosition == 0) {
                    fragment.songSeekBar.setProgress(0);
                    fragment.songSeekBar.setSecondaryProgress(0);
                    if (fragment.currentTimeText != null) {
                        fragment.currentTimeText.setText(R.string.blank_time);
                    }
                }
                break;
            case 4:
                // For example, in state 4 progress updates start and time blinking is updated,
                // then the same icon change as state 2 runs.
                fragment.startProgressUpdates();
                fragment.updateTimeBlinking();
                // falls through to show the pause control
            case 2:
                if (fragment.playPauseButton != null) {
                    fragment.playPauseButton.setImageResource(R.drawable.pause_control);
                }
                break;
        }
    }

    PlaybackStateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
