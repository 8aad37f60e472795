/*
 * A shared stateless worker that ignores the progress publisher and passes its arguments to
 * LyricsService.runLyricsTask, so it always returns null.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class LyricsTaskFunction implements LockedTask.Worker {
    static final LockedTask.Worker INSTANCE = new LyricsTaskFunction();

    @Override
    public final Object work(ProgressPublisher taskContext, Object... arguments) {
        return LyricsService.runLyricsTask(arguments);
    }

    private LyricsTaskFunction() {
    }
}
