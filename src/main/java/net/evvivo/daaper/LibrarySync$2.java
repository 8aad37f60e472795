package net.evvivo.daaper;

import net.evvivo.daaper.database.LibraryHelper;
import net.evvivo.lib.Strings;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.response.Listing;

import android.database.sqlite.SQLiteStatement;

/**
 * Picks the music database id from the server's database list and decides whether an update is
 * needed by comparing song counts.
 */
final class LibrarySync$2 implements DaapConnection.DatabaseListener {

    private long songCount;
    final LibrarySync outer;

    LibrarySync$2(LibrarySync sync) {
        outer = sync;
    }


    @Override
    public final void onDatabaseItem(Listing listing) {
        // Only listings with a zero persistentId are used; others are ignored.
        if (listing.persistentId != 0) {
            Strings.format("ignoring db media kind %d", listing.persistentId);
        } else {
            outer.serverId = listing.id;
            outer.listener.onStatus(0, Integer.toString(outer.serverId));
            songCount = listing.itemCount;
        }
    }

    @Override
    public final void onDatabaseList() {
    }

    @Override
    public final void onHide() {
        LibraryHelper helper = outer.openHelper();
        SQLiteStatement statement = helper.getReadableDatabase().compileStatement(Strings.format("select count(*) from library where daap_server_id = %d;", outer.session.server.serverId));
        long dbCount = statement.simpleQueryForLong();
        statement.close();
        helper.close();

        String.format("end of database list message. dbSongCount %d songCount %d", dbCount, songCount);
        outer.session.setDatabaseListener(null);
        outer.session.messageListener = null;
        // Equal counts alone are not enough; a change flagged elsewhere also forces status 2.
        if (dbCount == songCount && !outer.changed) {
            outer.listener.onStatus(1, "No change detected");
        } else {
            outer.listener.onStatus(2, "Updating ");
        }
    }

    @Override
    public final void onMessageStart() {
    }
}
