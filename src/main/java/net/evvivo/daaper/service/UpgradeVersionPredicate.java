/*
 * Tests whether the stored file-system version, read from the owning FileSystemUpgrader, is below
 * a target given as an Integer; e.g. stored 1 and target 2 gives true.
 */
package net.evvivo.daaper.service;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class UpgradeVersionPredicate {
    private final FileSystemUpgrader owner;

    public final boolean apply(Object input) {
        FileSystemUpgrader upgrader = owner;
        Integer targetVersion = (Integer) input;
        return upgrader.getFileSystemVersion() < targetVersion;
    }
}
