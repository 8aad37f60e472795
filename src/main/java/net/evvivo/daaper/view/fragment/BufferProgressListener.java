/*
 * Copies each buffer-progress value onto the player's seek bar as secondary progress, so the
 * buffered extent shows behind the playback position.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class BufferProgressListener implements EventTracker.ValueListener<Integer> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(Integer newValue) {
        fragment.songSeekBar.setSecondaryProgress(newValue);
    }

    BufferProgressListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
