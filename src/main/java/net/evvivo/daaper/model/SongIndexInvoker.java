/*
 * Worker that runs a SongIndexAdapter's queryIndex on a LockedTask; the cast expects the
 * DatabaseAccess[] that buildIndex passes.
 */
package net.evvivo.daaper.model;

import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class SongIndexInvoker implements LockedTask.Worker
{
    private final SongIndexAdapter owner;

    SongIndexInvoker(SongIndexAdapter ownerInstance)
    {
        owner = ownerInstance;
    }

    @Override
    public final Object work(ProgressPublisher publisher, Object... args)
    {
        return owner.queryIndex((DatabaseAccess[]) args);
    }
}
