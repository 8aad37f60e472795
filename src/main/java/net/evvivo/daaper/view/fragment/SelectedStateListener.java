/*
 * Shows each boolean update as the shuffle button's selected state. The value is unboxed, so it
 * must not be null.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class SelectedStateListener implements EventTracker.ValueListener<Boolean> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(Boolean newValue) {
        fragment.shuffleButton.setSelected((boolean) newValue);
    }

    SelectedStateListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
