package net.evvivo.daaper.service;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.concurrent.task.ProgressPublisher;
import net.evvivo.concurrent.task.worker.Worker;
import net.evvivo.lib.android.ExternalFilesLocator;

/**
 * Adapts the background task's worker interface to CacheMigration.moveCacheFiles.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class CacheMoveWorker implements Worker {
    private final CacheMigration owner;

    @Override
    public final Object doInBackground(ProgressPublisher progress, Object[] params) {
        // The task is executed with an ExternalFilesLocator array, so the cast holds.
        return CacheMigration.moveCacheFiles((ExternalFilesLocator[]) params);
    }
}
