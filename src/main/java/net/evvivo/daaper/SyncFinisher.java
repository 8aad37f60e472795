/*
 * Runs LibraryHelper.analyze on the sync's database, then posts status 11 to its handler to mark
 * the end.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.database.LibraryHelper;

final class SyncFinisher implements Runnable {

    private final LibrarySync sync;

    SyncFinisher(LibrarySync sync) {
        this.sync = sync;
    }


    @Override
    public final void run() {
        LibraryHelper.analyze(sync.database);
        sync.handler.sendMessage(sync.handler.obtainMessage(11, ""));
    }

}
