/*
 * Runs inside the background task and hands its params, cast to an ExternalFilesLocator array, to
 * CacheMigration.moveCacheFiles. It returns that Boolean as the task result.
 */
package net.evvivo.daaper.service;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class CacheMoveWorker implements LockedTask.Worker {
    private final CacheMigration owner;

    @Override
    public final Object work(ProgressPublisher progress, Object... params) {
        return CacheMigration.moveCacheFiles((ExternalFilesLocator[]) params);
    }
}
