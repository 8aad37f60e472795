/*
 * Rebuilds local library tables on a background task. The artist, album and song helpers refresh
 * in that order, then the play queue items are updated with the HD streaming settings. Progress
 * values 0 to 10 go to an IndexListener, and an optional completion Runnable runs afterwards.
 * Every helper is built on the CacheContextWrapper set up at construction. setServerOnline is a
 * thin pass-through that looks up a server by id and marks it in the store.
 */
package net.evvivo.daaper.service;

import android.content.Context;
import android.os.AsyncTask;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.database.AlbumHelper;
import net.evvivo.daaper.database.ArtistHelper;
import net.evvivo.daaper.database.LibraryHelper;
import net.evvivo.daaper.database.SongHelper;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.Strings;
import net.evvivo.lib.util.DialogUtils;

public class DatabaseUpdater {
    private static final String TAG = DatabaseUpdater.class.getSimpleName();
    final Context context;
    private final DaapServerStore modelStore;

    public DatabaseUpdater(DaapServerStore modelStore, Context context) {
        this.modelStore = modelStore;
        // Every database helper built in refreshAll receives this wrapped context rather than the
        // caller's.
        this.context = new CacheContextWrapper(context);
    }

    public final void setServerOnline(long serverId, boolean online) {
        ServerInfo account = modelStore.getServer(serverId);
        modelStore.setOnline(account, online);
    }

    public final void refreshAll(boolean stateChanged, IndexListener listener, Runnable onFinished) {
        // Read on the calling thread before the task starts, then passed unchanged as the
        // disableHD argument of updatePlayqueueItems.
        boolean disableHD = DialogUtils.isHdStreamingAllowed(context);
        // AsyncTask runs doInBackground off the main thread and delivers onProgressUpdate and
        // onPostExecute on the main thread, so the listener and onFinished run there.
        new AsyncTask<Void, Integer, Object>() {

            // Each helper is closed before the next one opens, so only one database handle is open
            // at a time. Progress goes out in pairs around each stage, eleven values in all from 0
            // to 10.
            final protected Object doInBackground(Void... params) {
                ArtistHelper artists;

                publishProgress(0);
                publishProgress(1);

                artists = new ArtistHelper(DatabaseUpdater.this.context, new DebugCursorFactory((byte) 0));
                artists.refresh(artists.getWritableDatabase(), stateChanged);
                artists.close();

                publishProgress(2);
                publishProgress(3);

                AlbumHelper albums = new AlbumHelper(DatabaseUpdater.this.context, new DebugCursorFactory((byte) 0));
                albums.refresh(albums.getWritableDatabase(), stateChanged);
                albums.close();

                publishProgress(4);
                publishProgress(5);

                final SongHelper songs = new SongHelper(DatabaseUpdater.this.context, new DebugCursorFactory((byte) 0));
                songs.refresh(songs.getWritableDatabase(), stateChanged);
                songs.close();

                publishProgress(6);
                publishProgress(7);

                // Read here on the background thread, unlike the value captured before the task
                // started.
                boolean preferHD = DialogUtils.isHdPreferred(DatabaseUpdater.this.context);
                Strings.format("updatePlayqueueStatus isHDPlayback disableHD %b preferHD %b", disableHD, preferHD);

                LibraryHelper library = new LibraryHelper(DatabaseUpdater.this.context, new DebugCursorFactory((byte) 0));
                // Runs only after the songs refresh, so the play queue is updated against the
                // rebuilt tables.
                LibraryHelper.updatePlayqueueItems(library.getWritableDatabase(), disableHD, preferHD);
                library.close();

                publishProgress(8);
                publishProgress(9);
                publishProgress(10);

                return null;
            }

            // Each publishProgress call carries a single value, so only the first element is read.
            // The listener must be non-null because it is called unconditionally.
            protected void onProgressUpdate(Integer... progress) {
                listener.onIndexChanged(progress[0]);
            }

            // onFinished is optional; a null Runnable is simply skipped.
            protected void onPostExecute(final Object result) {
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        }.execute(new Void[]{null});
    }
}
