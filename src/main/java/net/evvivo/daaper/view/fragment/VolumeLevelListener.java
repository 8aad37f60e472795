package net.evvivo.daaper.view.fragment;

import net.evvivo.events.core.EventTracker;

/**
 * Filter that mirrors each new level onto both liner drawables and never rejects a value.
 */
final class VolumeLevelListener implements EventTracker.Filter {

    private final PlayerFragment fragment;

    @Override
    public final boolean accept(Object newValue) {
        // The value is stored first so both drawables read the same level.
        fragment.lastState = (Integer) newValue;
        fragment.linerDrawable.setLevel(fragment.lastState);
        fragment.linerDrawable2.setLevel(fragment.lastState);
        // Always accepts, so the value is passed on unchanged.
        return true;
    }

    VolumeLevelListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
