package net.evvivo.daaper.view.fragment;

import net.evvivo.events.core.EventTracker;

/**
 * Turns a numeric flag into the fragment's click-ignore switch.
 */
final class ToggleFlagListener implements EventTracker.Listener {

    private final PlayerFragment fragment;

    @Override
    public final void onChanged(Object newValue) {
        // Zero means clicks are ignored; any other value enables them. A null value would fail on
        // unboxing.
        fragment.ignoreClicks = (Integer) newValue == 0;
    }

    ToggleFlagListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
