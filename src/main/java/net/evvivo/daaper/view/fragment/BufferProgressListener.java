package net.evvivo.daaper.view.fragment;

import net.evvivo.events.core.EventTracker;

/**
 * Shows buffering progress as the seek bar's secondary progress.
 */
final class BufferProgressListener implements EventTracker.Listener {

    private final PlayerFragment fragment;

    @Override
    public final void onChanged(Object newValue) {
        // The value must be an Integer on the seek bar's scale; null fails on unboxing.
        fragment.songSeekBar.setSecondaryProgress((Integer) newValue);
    }

    BufferProgressListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
