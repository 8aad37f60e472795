package net.evvivo.daaper.view.fragment;

import net.evvivo.events.core.EventTracker;

/**
 * Mirrors a boolean state onto the shuffle button's selected look; null fails on unboxing.
 */
final class SelectedStateListener implements EventTracker.Listener {

    private final PlayerFragment fragment;

    @Override
    public final void onChanged(Object newValue) {
        fragment.shuffleButton.setSelected((boolean) newValue);
    }

    SelectedStateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
