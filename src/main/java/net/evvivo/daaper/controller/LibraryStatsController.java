/*
 * Collects row counts from the app's local databases. getCounts runs five count queries one after
 * another and returns the results together in one LibraryCounts. Each query goes through
 * queryCount on a newly created database handle wrapped in a CacheContextWrapper. Nothing is kept
 * between calls.
 */
package net.evvivo.daaper.controller;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import net.evvivo.daaper.model.AbstractDatabaseHandle;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.ArtistAdapter;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.SongIndexAdapter;

public final class LibraryStatsController extends DaaperController {
    public static final class LibraryCounts {
        public long onlineSongs;
        public long distinctSongs;
        public long librarySongs;
        public long artists;
        public long albums;
    }

    
    public LibraryStatsController(Context context) {
        super(context);
    }
    
    
    /**
     * Opens the handle and runs a query that must return a single numeric value. It then closes
     * the statement before closing the handle. Because the handle is opened and closed on each
     * call, it is only used inside this method.
     */
    private static long queryCount(AbstractDatabaseHandle db,  String sql) {
    	db.open();
        SQLiteStatement st = db.getDatabase().compileStatement(sql);
        long count = st.simpleQueryForLong();
        st.close();
        db.close();
        return count;
    }
    
    public final LibraryCounts getCounts() {
        LibraryCounts counts = new LibraryCounts();
        counts.onlineSongs = queryCount(new SongIndexAdapter.SongDatabase(new CacheContextWrapper(context)), "select count(*) from song where online = 1");
        // Counts distinct pairs of song name and artist name. Two library rows for the same song
        // by the same artist count once here, while librarySongs below counts both rows.
        counts.distinctSongs = queryCount(new DaapDatabaseHelper(new CacheContextWrapper(context)), "SELECT\n" +
                "\tcount(*)\n" +
                "FROM\n" +
                "\t(\n" +
                "\t\tSELECT DISTINCT\n" +
                "\t\t\tsong_name,\n" +
                "\t\t\tartist_name\n" +
                "\t\tFROM\n" +
                "\t\t\tlibrary\n" +
                "\t)");
        counts.librarySongs = queryCount(new DaapDatabaseHelper(new CacheContextWrapper(context)), "select count(*) from library");
        counts.artists = queryCount(new ArtistAdapter.ArtistHelper(new CacheContextWrapper(context)), "select count(*) from artist");
        counts.albums = queryCount(new AlbumAdapter.AlbumHelper(new CacheContextWrapper(context)), "select count(*) from album");
        return counts;
    }
}
