/*
 * Ignores the value it receives and has the player fragment update its progress wheel each time
 * the watched integer is delivered.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.task.EventTracker;

final class RefreshListener implements EventTracker.ValueListener<Integer> {

    private final PlayerFragment fragment;

    @Override
    public final void onValue(Integer b) {
        fragment.updateProgressWheel();
    }

    RefreshListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
