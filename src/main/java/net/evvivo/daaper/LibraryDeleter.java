/*
 * Runnable that deletes every library row stored for the session's server, keyed by its lastSeen
 * value, posting status 3 to the sync's handler before the delete and 13 after it.
 */
package net.evvivo.daaper;

final class LibraryDeleter implements Runnable {

    private final LibrarySync sync;

    LibraryDeleter(LibrarySync sync) {
        this.sync = sync;
    }


    @Override
    public final void run() {
        new StringBuilder("deleting server ").append(sync.session.model.displayName);
        String[] args = {String.valueOf(sync.session.model.lastSeen)};
        sync.handler.sendMessage(sync.handler.obtainMessage(3, "Deleting library "));
        sync.database.delete("library", "daap_server_id = ?", args);
        sync.handler.sendMessage(sync.handler.obtainMessage(13, ""));
    }

}
