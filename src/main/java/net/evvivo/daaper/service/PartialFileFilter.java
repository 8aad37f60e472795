/*
 * Accepts names that FileCache.isPartialFile recognises, those ending '.partial'.
 * deletePartialFiles lists leftovers with the single shared INSTANCE.
 */
package net.evvivo.daaper.service;

import java.io.File;
import java.io.FilenameFilter;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class PartialFileFilter implements FilenameFilter {
    static final FilenameFilter INSTANCE = new PartialFileFilter();

    @Override
    public final boolean accept(File dir, String name) {
        return FileCache.isPartialFile(name);
    }
}
