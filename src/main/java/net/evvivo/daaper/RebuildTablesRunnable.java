/*
 * Worker body that checks the album, artist and song tables for changed servers and rebuilds the
 * ones that need it, reporting each stage through the progress handler. It opens all three
 * helpers, asks each one hasChangedServers, and sends message 0 once if any table changed. It then
 * rebuilds songs, albums and artists in that order, sending 1, 2 and 3, and finally closes the
 * helpers and sends 4. On a run that completes, the listener therefore sees the stages in order
 * with 4 last.
 */
package net.evvivo.daaper;

import android.database.sqlite.SQLiteDatabase;

import net.evvivo.daaper.database.SongHelper;
import net.evvivo.daaper.model.AlbumAdapter;
import net.evvivo.daaper.model.ArtistAdapter;
import net.evvivo.daaper.model.SongIndexAdapter;

final class RebuildTablesRunnable implements Runnable
{
    private final DbRebuilder rebuilder;
    private final DbRebuilder.ProgressHandler handler;

    RebuildTablesRunnable(DbRebuilder rebuilder, DbRebuilder.ProgressHandler handler)
    {
        this.rebuilder = rebuilder;
        this.handler = handler;
    }

    @Override
    public final void run()
    {
        AlbumAdapter.AlbumHelper albumHelper = new AlbumAdapter.AlbumHelper(rebuilder.context);
        ArtistAdapter.ArtistHelper artistHelper = new ArtistAdapter.ArtistHelper(rebuilder.context);

        SongIndexAdapter.SongDatabase songHelper = new SongIndexAdapter.SongDatabase(rebuilder.context);

        albumHelper.open();
        artistHelper.open();
        songHelper.open();

        // All three checks run before any rebuild, so each decision uses the state from before the
        // rebuilds.
        boolean albumRebuild = albumHelper.hasChangedServers(albumHelper.getDatabase());
        boolean artistRebuild = artistHelper.hasChangedServers(artistHelper.getDatabase());
        boolean songRebuild = songHelper.hasChangedServers(songHelper.getDatabase());

        // Sent at most once even when several tables changed; for example, if only the artist
        // table changed, the listener gets 0, 3 and then 4.
        if (albumRebuild ||
            artistRebuild ||
            songRebuild) {
            handler.sendEmptyMessage(0);
        }

        if (songRebuild) {
            handler.sendEmptyMessage(1);
            SQLiteDatabase database = songHelper.getWritableDatabase();
            ((SongHelper)songHelper.helper).rebuild(database);
        }

        if (albumRebuild) {
            handler.sendEmptyMessage(2);
            if (!albumHelper.showingAll) {
                // An album rebuild is refused unless the album helper shows all albums. Throwing
                // here skips the artist rebuild, the closes and message 4.
                throw new IllegalStateException("recreate album table: album table not in use");
            }
            SQLiteDatabase database = albumHelper.getWritableDatabase();
            ((net.evvivo.daaper.database.AlbumHelper)albumHelper.helper).rebuild(database);
        }

        if (artistRebuild) {
            handler.sendEmptyMessage(3);
            SQLiteDatabase database = artistHelper.getWritableDatabase();
            ((net.evvivo.daaper.database.ArtistHelper)artistHelper.helper).rebuild(database);
        }

        artistHelper.close();
        albumHelper.close();
        songHelper.close();

        // Sent after the closes, so the listener's final call comes once the databases are
        // released.
        handler.sendEmptyMessage(4);
    }
}
