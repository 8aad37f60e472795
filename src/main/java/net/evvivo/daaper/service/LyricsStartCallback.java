package net.evvivo.daaper.service;

import net.evvivo.core.tasks.TaskExecutor;

/**
 * Publishes progress state 3 when a lyrics fetch starts.
 */
final class LyricsStartCallback implements TaskExecutor.StartCallback {
    private final LyricsService owner;

    @Override
    public final void onStart() {
        LyricsService owner = this.owner;
        owner.model.put("onProgressWheel", 3);
        owner.model.publish("onProgressWheel", false);
    }

    LyricsStartCallback(LyricsService owner) {
        this.owner = owner;
    }
}
