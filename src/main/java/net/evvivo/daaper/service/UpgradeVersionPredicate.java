package net.evvivo.daaper.service;

import com.android.internal.util.Predicate;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * True while the stored file system version is below the given version.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class UpgradeVersionPredicate implements Predicate {
    private final FileSystemUpgrader owner;

    @Override
    public final boolean apply(Object input) {
        FileSystemUpgrader upgrader = owner;
        Integer currentVersion = (Integer) input;
        return upgrader.getFileSystemVersion() < currentVersion;
    }
}
