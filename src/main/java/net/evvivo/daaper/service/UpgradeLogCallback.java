/*
 * Receives the task result, the Integer version that runUpgrades returns, and builds a log message
 * from it. It returns true once it has handled the value.
 */
package net.evvivo.daaper.service;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import net.evvivo.task.EventTracker;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class UpgradeLogCallback implements EventTracker.ConsumableListener {
    private final FileSystemUpgrader owner;

    @Override
    public final boolean consume(Object input) {
        Integer version = (Integer) input;
        new StringBuilder("onFileSystemUpgrade: fileSystemVersion: ").append(version);
        return true;
    }
}
