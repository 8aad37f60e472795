package net.evvivo.daaper.service;

import net.evvivo.core.tasks.TaskContext;
import net.evvivo.core.tasks.TaskExecutor;

/**
 * Calls the owner's current worker at call time; if the worker is null it returns null.
 */
final class TaskCallbackDelegate implements TaskExecutor.TaskFunction {
    private final BackgroundTask owner;

    @Override
    public final Object call(TaskContext taskContext, Object[] arguments) {
        BackgroundTask owner = this.owner;
        return owner.worker != null ? owner.worker.call(taskContext, arguments) : null;
    }

    TaskCallbackDelegate(BackgroundTask owner) {
        this.owner = owner;
    }
}
