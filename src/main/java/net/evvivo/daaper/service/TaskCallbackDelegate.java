/*
 * Reads the owner's worker each time work runs, so a worker replaced after execute is the one
 * used; with no worker it returns null.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class TaskCallbackDelegate implements LockedTask.Worker {
    private final BackgroundTask owner;

    @Override
    public final Object work(ProgressPublisher taskContext, Object... arguments) {
        BackgroundTask owner = this.owner;
        return owner.worker != null ? owner.worker.work(taskContext, arguments) : null;
    }

    TaskCallbackDelegate(BackgroundTask owner) {
        this.owner = owner;
    }
}
