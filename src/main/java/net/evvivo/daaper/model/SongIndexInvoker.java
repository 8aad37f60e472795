package net.evvivo.daaper.model;

import net.evvivo.common.task.TaskHandle;
import net.evvivo.common.task.TrackedTask;

final class SongIndexInvoker implements TrackedTask.Worker
{
    private final SongIndexAdapter owner;

    SongIndexInvoker(SongIndexAdapter ownerInstance)
    {
        owner = ownerInstance;
    }

    /**
     * Receives the DatabaseAccess array passed to execute and builds the section index on the
     * worker thread.
     */
    @Override
    public final Object invoke(TaskHandle cancellable, Object[] args)
    {
        return owner.queryIndex((DatabaseAccess[]) args);
    }
}
