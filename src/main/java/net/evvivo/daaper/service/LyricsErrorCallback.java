package net.evvivo.daaper.service;

import net.evvivo.core.tasks.TaskExecutor;

/**
 * Publishes progress state -3 when a lyrics fetch fails.
 */
final class LyricsErrorCallback implements TaskExecutor.ErrorCallback {
    private final LyricsService owner;

    @Override
    public final void onError(Object object) {
        LyricsService owner = this.owner;
        owner.model.put("onProgressWheel", -3);
        owner.model.publish("onProgressWheel", false);
    }

    LyricsErrorCallback(LyricsService owner) {
        this.owner = owner;
    }
}
