/*
 * Registered as a lyrics task's start callback: it stores 3 under "onProgressWheel" in the model
 * and notifies that key's listeners.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.LockedTask;

final class LyricsStartCallback implements LockedTask.StartCallback {
    private final LyricsService owner;

    @Override
    public final void onStart() {
        LyricsService owner = this.owner;
        owner.model.putInteger("onProgressWheel", 3);
        owner.model.notifyListeners("onProgressWheel", false);
    }

    LyricsStartCallback(LyricsService owner) {
        this.owner = owner;
    }
}
