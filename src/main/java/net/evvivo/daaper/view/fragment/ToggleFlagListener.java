/*
 * Sets the player fragment's ignoreClicks flag from each integer update: 0 sets it, and any other
 * value, such as 3, clears it.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class ToggleFlagListener implements EventTracker.ValueListener<Integer> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(Integer newValue) {
        fragment.ignoreClicks = (Integer) newValue == 0;
    }

    ToggleFlagListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
