package net.evvivo.daaper.service;

import net.evvivo.core.tasks.TaskContext;
import net.evvivo.core.tasks.TaskExecutor;

/**
 * Stateless shared instance that runs the lyrics task.
 */
final class LyricsTaskFunction implements TaskExecutor.TaskFunction {
    static final TaskExecutor.TaskFunction INSTANCE = new LyricsTaskFunction();

    @Override
    public final Object call(TaskContext taskContext, Object[] arguments) {
        return LyricsService.runLyricsTask(arguments);
    }

    private LyricsTaskFunction() {
    }
}
