/*
 * Accepts names ending '.partial', the same test as PartialFileFilter but written inline.
 * closeFile lists the cache directory with its shared INSTANCE.
 */
package net.evvivo.daaper.service;

import java.io.File;
import java.io.FilenameFilter;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class TempFileFilter implements FilenameFilter {
    static final FilenameFilter INSTANCE = new TempFileFilter();

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".partial");
    }
}
