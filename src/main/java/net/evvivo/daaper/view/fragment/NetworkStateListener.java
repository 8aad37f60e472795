package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

/**
 * Consumer that mirrors each new level onto both liner drawables and consumes every value.
 */
final class NetworkStateListener implements EventTracker.ConsumableListener<Integer> {

    private final PlayerFragment fragment;

    @Override
    public final boolean consume(Integer newValue) {
        // The value is stored first so both drawables read the same level.
        fragment.lastState = newValue;
        // Drawable.setLevel acts only when the level differs from the drawable's current one.
        fragment.linerDrawable.setLevel(fragment.lastState);
        fragment.linerDrawable2.setLevel(fragment.lastState);
        // Always true, so the store drops each level once it is shown.
        return true;
    }

    /**
     * Both liner drawables must exist on the fragment before the first value arrives.
     */
    NetworkStateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
