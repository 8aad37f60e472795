/*
 * Registered as a lyrics task's result listener: it stores -3 under "onProgressWheel" in the model
 * and notifies that key's listeners.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.LockedTask;

final class LyricsErrorCallback implements LockedTask.ResultCallback {
    private final LyricsService owner;

    @Override
    public final void onResult(Object object) {
        LyricsService owner = this.owner;
        owner.model.putInteger("onProgressWheel", -3);
        owner.model.notifyListeners("onProgressWheel", false);
    }

    LyricsErrorCallback(LyricsService owner) {
        this.owner = owner;
    }
}
