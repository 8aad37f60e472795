/*
 * Imports a DAAP server's music library and playlists into SQLite. DatabaseResponseListener picks
 * the music database and reports whether stored and server counts differ. syncLibrary then streams
 * all items into LibraryWriter, which inserts rows or, in a full sync, updates, inserts and
 * deletes to mirror the server. PlaylistFetchListener collects playlists, and fetchPlaylistItems
 * requests them one at a time, writing through a shared PlaylistItemWriter, before SyncFinisher
 * analyzes the database. Progress flows to StatusListener directly or through MessageHandler.
 * openDatabase must run before any writer is built, and writers share the cancelled flag with
 * cancel.
 */
package net.evvivo.daaper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evvivo.android.storage.DebugCursorFactory;
import net.evvivo.daaper.database.LibraryHelper;
import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.service.FutureCanceller;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.HangulMatcher;
import net.evvivo.network.client.requests.CodeSource;
import net.evvivo.network.client.requests.DaapRequest;
import net.evvivo.network.client.requests.ItemSink;
import net.evvivo.network.client.requests.ItemsRequest;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.response.Album;
import net.evvivo.network.client.daap.response.Listing;
import net.evvivo.network.client.daap.response.PlaylistItems;
import net.evvivo.network.client.daap.response.Track;
import net.evvivo.network.protocol.daap.DaapCode;

import org.json.JSONArray;
import org.json.JSONException;

public class LibrarySync {

    static final String TAG = LibrarySync.class.getSimpleName();

    /**
     * Its model supplies the server key (lastSeen) stored in every daap_server_id column and the
     * session id (createdTime) sent with each request.
     */
    final DaapConnection session;
    private final Context context;
    /**
     * Writable database assigned by openDatabase; shared by all writers, the deleters and
     * SyncFinisher.
     */
    SQLiteDatabase database;
    LibraryHelper databaseHelper;

    private JSONArray filterArray;

    /**
     * Receives the handle of each request issued here through setHandle; cancel forwards to it.
     */
    ServerRequests.RequestTask requestQueue;
    /**
     * Status messages posted here reach listener on the looper of the thread that built this
     * object; the weak reference lets this object be collected while messages are still queued.
     */
    Handler handler = new MessageHandler(new WeakReference<LibrarySync>(this));

    /**
     * Must be assigned before any sync step runs, since every status callback calls it without a
     * null check.
     */
    StatusListener listener;
    /**
     * Set by DatabaseResponseListener from the chosen listing and used to build the item and
     * playlist-item requests.
     */
    int databaseId;
    /**
     * Read by DatabaseResponseListener.onHide to force an update status; LibraryWriter keeps a
     * separate field of the same name.
     */
    boolean changed;
    /**
     * When true, the end of the song-count listing deletes this server's playlists instead of
     * posting status 11.
     */
    boolean deleteRequested;
    /**
     * Chooses the playlist filter rule: false drops every smart and base playlist, true drops them
     * only when their title is in filterNames.
     */
    boolean hasPlaylistFilter;
    /**
     * Set by cancel and by LibraryWriter when ids arrive out of order; each writer's finish skips
     * the commit while it is set and then clears it.
     */
    private boolean cancelled;
    /**
     * Filled by setFilter; must be non-null before a filtered playlist check runs.
     */
    private List<String> filterNames;
    /**
     * Playlists kept by PlaylistFetchListener, rebuilt at each listing start and then walked one
     * request at a time.
     */
    private List<Album> playlists;

    public LibrarySync(Context context, DaapConnection session) {
        this.context = context;
        this.session = session;
        this.requestQueue = new FutureCanceller();
    }

    /**
     * Cancels the request whose handle is currently held by the queue; the writer of that request
     * then finds the cancelled flag and rolls its import back instead of committing it.
     */
    public final void cancel() {
        // Set before cancelling so LibraryWriter.write ignores any items still delivered and
        // finish rolls the transaction back.
        cancelled = true;
        requestQueue.onCancel();
    }

    /**
     * Fetches one playlist per call: it takes the next playlist from the shared iterator, points
     * the writer at its id and requests that playlist's music items. The listener installed in
     * PlaylistFetchListener.onHide calls this again from its own onHide, so playlists are fetched
     * one after another. When the iterator is exhausted it reports status 10 and runs SyncFinisher
     * on a new thread.
     */
    final void fetchPlaylistItems(long sessionId, Iterator<Album> iterator, PlaylistItemWriter sink) {

        ItemsRequest request;
        if (iterator.hasNext()) {
            Album playlist = iterator.next();
            int playlistId = playlist.id;
            // The writer is reused across playlists, so its playlistId must change before the
            // request or the rows would be tagged with the previous playlist.
            sink.playlistId = playlistId;

            listener.onStatus(9, playlist.title);
            request = new ItemsRequest(sessionId, databaseId, playlistId);
            request.addEncodedParam("type", "music")
                    .addCodes(
                            DaapCode.mikd,
                            DaapCode.miid,
                            DaapCode.minm,
                            DaapCode.mcti,
                            DaapCode.asar,
                            DaapCode.astm,
                            DaapCode.asyr,
                            DaapCode.asal,
                            DaapCode.asfm);
            requestQueue.setHandle(session.request(request.build(), sink, DaapCode.mlit));
        } else {
            listener.onStatus(10, "Analyzing...");
            // Analysis runs off this thread; SyncFinisher posts status 11 through the handler when
            // it completes.
            new Thread(new SyncFinisher(this)).start();
        }
    }

    /**
     * Each call creates a new helper over a CacheContextWrapper around the context; the caller
     * owns it and must close it, as DatabaseResponseListener.onHide does.
     */
    final LibraryHelper openHelper() {
        return new LibraryHelper(new CacheContextWrapper(context), new DebugCursorFactory());
    }

    /**
     * Must run before any writer is constructed or started, since their inserters and transactions
     * use the database field.
     */
    final void openDatabase() {
        databaseHelper = openHelper();
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Starts the item import: installs SongCountListener for progress and the end of the listing,
     * then requests every music item of databaseId with the listed fields, streamed into a
     * LibraryWriter. fullSync selects whether items are compared against stored rows with gaps
     * deleted, or simply inserted.
     */
    public final void syncLibrary(boolean fullSync) {

        SongCountListener countListener = new SongCountListener();
        session.setPlaylistListener(countListener);

        long sessionId = session.model.createdTime;
        // Example: with databaseId 1 the path is /databases/1/items; createdTime is passed as the
        // session id.
        DaapRequest daapRequest = new DaapRequest(String.format("/databases/%d/items", databaseId), sessionId, 0);
        daapRequest.addEncodedParam("type", "music")
                .addCodes(
                        DaapCode.mikd, DaapCode.miid, DaapCode.minm, DaapCode.mcti, DaapCode.asco,
                        DaapCode.asar, DaapCode.astm, DaapCode.asyr, DaapCode.asal, DaapCode.asfm,
                        DaapCode.astn, DaapCode.asdn, DaapCode.asgn, DaapCode.asur, DaapCode.assz,
                        DaapCode.asbr);
        // Error notifications during the import are discarded by the shared no-op listener.
        session.errorListener = NoOpErrorListener.INSTANCE;
        LibraryWriter libraryWriter = new LibraryWriter(fullSync);
        requestQueue.setHandle(session.request(daapRequest.build(), libraryWriter, DaapCode.mlit));
    }

    static void noOp() {
    }

    /**
     * Removes every playlist row stored for this server, posting status 7 before and 14 after;
     * playlist_item rows are not touched here.
     */
    final void deletePlaylists() {
        String[] args = new String[]{String.valueOf(session.model.lastSeen)};
        handler.sendMessage(handler.obtainMessage(7, "Deleting playlists "));
        database.delete("playlist", "daap_server_id = ?", args);
        handler.sendMessage(handler.obtainMessage(14, ""));
    }

    /**
     * Copies each element's string form into a fresh filterNames list; an element that cannot be
     * read is skipped after its stack trace is printed, so the list may be shorter than the array.
     * This does not set hasPlaylistFilter.
     */
    public final void setFilter(JSONArray jsonArray) {
        filterArray = jsonArray;
        filterNames = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                filterNames.add(jsonArray.get(i).toString());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    /**
     * Receives the playlist listing: onMessageStart resets the list, each item passes through the
     * filter, and onHide swaps in a listener that drives fetchPlaylistItems before starting the
     * first fetch.
     */
    final class PlaylistFetchListener implements DaapConnection.MessageListener, DaapConnection.PlaylistItemListener {

        @Override
        public final void onHide() {

            // The iterator and writer are created once and captured by the listener below, so
            // every later fetch continues from the same position and shares one writer.
            Iterator<Album> iterator = playlists.iterator();
            long sessionId = session.model.createdTime;
            PlaylistItemWriter playlistItemWriter = new PlaylistItemWriter();

            // From here on, each end of a playlist-items response advances to the next playlist;
            // the other callbacks do nothing.
            session.setPlaylistListener(new DaapConnection.PlaylistListener() {

                @Override
                public final void onHide() {
                    fetchPlaylistItems(sessionId, iterator, playlistItemWriter);
                }

                @Override
                public final void onPlaylist(PlaylistItems items) {
                }

                @Override
                public final void onMessageStart() {
                }

                @Override
                public final void onPlaylistItem() {
                }

                @Override
                public final void onPlaylistCount(int nSongs) {
                }
            });

            // Starts the first fetch; later ones come from the listener's onHide.
            fetchPlaylistItems(sessionId, iterator, playlistItemWriter);
        }

        @Override
        public final void onMessageStart() {
            playlists = new ArrayList<Album>();
            listener.onStatus(8, "Retrieving playlists...");
        }

        @Override
        public final void onPlaylistList() {
        }

        @Override
        public final void onPlaylistListItem(Album album) {

            boolean special = album.smartPlaylist | album.basePlaylist;
            String.format("isSmartPlaylist: %b isBasePlaylist %b songCount: %d name: %s",
                    album.smartPlaylist, album.basePlaylist, album.itemCount, album.title);

            // Without a filter every smart or base playlist is dropped; with a filter only those
            // whose title is in filterNames are dropped. Example: an unfiltered smart playlist
            // titled Recent is skipped, but with hasPlaylistFilter true and Recent absent from
            // filterNames it is kept. Ordinary playlists are always kept.
            boolean excluded = false;
            if (!hasPlaylistFilter) {
                if (special) excluded = true;
            } else if (hasPlaylistFilter && filterNames.contains(album.title) && special) {
                excluded = true;
            }

            // Filtered playlists are skipped
            if (!excluded) {
                playlists.add(album);
            }
        }

    }

    /**
     * Handles the database listing: picks the music database, then at the end of the listing
     * compares the stored row count with the server's item count and reports whether an update is
     * needed.
     */
    final class DatabaseResponseListener implements DaapConnection.DatabaseListener {

        private long songCount;

        @Override
        public final void onDatabaseItem(Listing listing) {
            // Only listings with a zero mediaKind are used; others are ignored.
            if (listing.mediaKind != 0) {
                Strings.format("ignoring db media kind %d", listing.mediaKind);
            } else {
                // If several listings have mediaKind 0, the last one seen wins.
                databaseId = listing.id;
                listener.onStatus(0, Integer.toString(databaseId));
                // The server's item count for this database, compared in onHide.
                songCount = listing.itemCount;
            }
        }

        @Override
        public final void onDatabaseList() {
        }

        @Override
        public final void onHide() {
            // A separate helper is opened and closed here, so this check does not depend on
            // openDatabase having run.
            LibraryHelper helper = openHelper();
            // Only this server's rows are counted, keyed by lastSeen.
            SQLiteStatement statement = helper.getReadableDatabase().compileStatement(Strings.format("select count(*) from library where daap_server_id = %d;", session.model.lastSeen));
            long dbCount = statement.simpleQueryForLong();
            statement.close();
            helper.close();

            String.format("end of database list message. dbSongCount %d songCount %d", dbCount, songCount);
            // Both listeners are detached from the session once the listing has ended.
            session.setDatabaseListener(null);
            session.messageListener = null;
            // Status 1 when counts match and nothing is flagged changed, otherwise status 2.
            // Example: 500 stored rows against 502 server items gives status 2.
            if (dbCount == songCount && !changed) {
                listener.onStatus(1, "No change detected");
            } else {
                listener.onStatus(2, "Updating ");
            }
        }

        @Override
        public final void onMessageStart() {
        }
    }

    /**
     * Tracks the item total for progress reports and decides what follows the item listing.
     */
    private final class SongCountListener implements DaapConnection.PlaylistListener {

        private int songCount;

        @Override
        public final void onHide() {

            // With deleteRequested, the playlist rows are deleted, which posts statuses 7 and 14;
            // otherwise status 11 is posted.
            if (deleteRequested) {
                deletePlaylists();
            } else {
                handler.sendMessage(handler.obtainMessage(11, ""));
            }
        }

        @Override
        public final void onMessageStart() {
        }

        @Override
        public final void onPlaylist(PlaylistItems items) {
            // Total reported by the server, used as the denominator in onPlaylistCount.
            songCount = items.totalCount;
            String.format("totalSongs: %d", songCount);
        }

        @Override
        public final void onPlaylistItem() {
        }

        @Override
        public final void onPlaylistCount(int nSongs) {
            // Example: nSongs 250 with a total of 1000 reports Song Count 250/1000 as status 6.
            listener.onStatus(6, String.format("Song Count %d/%d", nSongs, songCount));
        }

    }

    /**
     * Writes one playlist_item row per track of the current playlist, linking server, playlist and
     * song ids; one instance serves all playlists, each response inside its own transaction.
     */
    final class PlaylistItemWriter implements ItemSink {

        private final String tag = PlaylistItemWriter.class.getSimpleName();
        private final DatabaseUtils.InsertHelper inserter;
        private final int serverIdColumn;
        private final int playlistIdColumn;
        private final int songIdColumn;
        int playlistId;
        private int count;

        public PlaylistItemWriter() {
            // Built in the constructor, so the database must already be open when this writer is
            // created.
            inserter = new DatabaseUtils.InsertHelper(database, "playlist_item");
            serverIdColumn = inserter.getColumnIndex("daap_server_id");
            playlistIdColumn = inserter.getColumnIndex("daap_playlist_id");
            songIdColumn = inserter.getColumnIndex("daap_song_id");
        }

        @Override
        public final void start() {
            // Paired with finish, which commits or rolls back this response's rows.
            database.beginTransaction();
        }

        @Override
        public final void finish() {
            // A cancelled import is rolled back by ending without marking success; the flag is
            // then cleared so the next response commits normally.
            if (!cancelled)
                database.setTransactionSuccessful();
            database.endTransaction();
            cancelled = false;
            String.format("playlist %d count %d", playlistId, count);
        }

        @Override
        public final void write(CodeSource source) {

            // Only item entries are written; other codes in the stream are ignored.
            if (source.getCode() == DaapCode.mlit.code) {
                Track track = (Track) source;

                inserter.prepareForInsert();
                inserter.bind(serverIdColumn, session.model.lastSeen);
                inserter.bind(playlistIdColumn, playlistId);
                inserter.bind(songIdColumn, track.id);
                inserter.execute();
                count++;
            }
        }
    }


    /**
     * Writes one playlist row per playlist in a response, applying the same filter rule as
     * PlaylistFetchListener, inside one transaction.
     */
    final class PlaylistWriter implements ItemSink {

        private final DatabaseUtils.InsertHelper inserter;
        private final int serverIdColumn;
        private final int playlistIdColumn;
        private final int nameColumn;
        private final int countColumn;

        PlaylistWriter() {
            inserter = new DatabaseUtils.InsertHelper(database, "playlist");
            serverIdColumn = inserter.getColumnIndex("daap_server_id");
            playlistIdColumn = inserter.getColumnIndex("daap_playlist_id");
            nameColumn = inserter.getColumnIndex("name");
            countColumn = inserter.getColumnIndex("count");
        }

        @Override
        public final void start() {
            database.beginTransaction();
        }

        @Override
        public final void finish() {
            // Rolls back when cancelled, then clears the flag for the next response.
            if (!cancelled)
                database.setTransactionSuccessful();
            database.endTransaction();
            cancelled = false;
        }

        @Override
        public final void write(CodeSource source) {

            if (source.getCode() == DaapCode.mlit.code) {
                Album album = (Album) source;

                // Without a filter both smart and base playlists are skipped; with a filter they
                // are skipped only when their title is in filterNames. Ordinary playlists are
                // always stored.
                boolean skip = false;
                if (!hasPlaylistFilter) {
                    if (album.smartPlaylist) {
                        skip = true;
                    } else if (album.basePlaylist) {
                        skip = true;
                    }
                } else if ((hasPlaylistFilter && filterNames.contains(album.title))
                        && (album.smartPlaylist || album.basePlaylist)) {
                    skip = true;
                }

                if (!skip) {
                    inserter.prepareForInsert();
                    inserter.bind(serverIdColumn, session.model.lastSeen);
                    inserter.bind(playlistIdColumn, album.id);
                    inserter.bind(nameColumn, album.title);
                    // The itemCount field of the response is stored as the playlist's count column.
                    inserter.bind(countColumn, album.itemCount);
                    inserter.execute();
                }
            }
        }

    }

    /**
     * Receives a numeric status and a message; calls come both directly from the listeners and
     * through MessageHandler.
     */
    interface StatusListener {
        void onStatus(int status, String message);
    }

    /**
     * Streams library items into the library table inside one transaction. A plain sync inserts
     * every item. A full sync expects ascending song ids: it deletes stored rows whose ids fall
     * between consecutive items, updates rows whose fields differ, inserts new ones, and at the
     * end deletes rows above the last id.
     */
    private final class LibraryWriter implements ItemSink {

        private final String tag = LibraryWriter.class.getSimpleName();
        private final boolean fullSync;

        private DatabaseUtils.InsertHelper inserter;
        private int serverIdColumn;
        private int songIdColumn;
        private int songNameColumn;
        private int albumArtistColumn;
        private int compilationColumn;
        private int artistColumn;
        private int albumColumn;
        private int trackColumn;
        private int discColumn;
        private int genreColumn;
        private int yearColumn;
        private int ratingColumn;
        private int durationColumn;
        private int sizeColumn;
        private int bitrateColumn;
        private int formatColumn;
        /**
         * Set when a full sync inserts, updates or deletes a row; finish then posts status 16.
         */
        private boolean changed;
        /**
         * Id of the previous item, starting at 0; the gap below each new id is measured from it.
         */
        private int lastSongId;
        private int initialColumn;
        /**
         * These statements are compiled only for a full sync and stay null otherwise, which is
         * fine because only full-sync paths use them.
         */
        private SQLiteStatement gapCountStatement;
        private SQLiteStatement deleteGapStatement;
        private SQLiteStatement countStatement;
        private SQLiteStatement existsStatement;
        private SQLiteStatement updateStatement;


        private LibraryWriter(boolean fullSync) {
            this.fullSync = fullSync;
        }

        @Override
        public final void start() {

            // Status 4 goes through the handler so it reaches the listener on the handler's
            // thread.
            handler.sendMessage(handler.obtainMessage(4, "Importing library "));

            // Column indexes are looked up once per import and reused for every inserted row.
            inserter = new DatabaseUtils.InsertHelper(database, "library");
            serverIdColumn = inserter.getColumnIndex("daap_server_id");
            songIdColumn = inserter.getColumnIndex("daap_song_id");
            artistColumn = inserter.getColumnIndex("artist_name");
            albumColumn = inserter.getColumnIndex("album_name");
            songNameColumn = inserter.getColumnIndex("song_name");
            yearColumn = inserter.getColumnIndex("year");
            formatColumn = inserter.getColumnIndex("format");
            trackColumn = inserter.getColumnIndex("track_number");
            discColumn = inserter.getColumnIndex("disc_number");
            genreColumn = inserter.getColumnIndex("genre");
            ratingColumn = inserter.getColumnIndex("user_rating");
            durationColumn = inserter.getColumnIndex("duration");
            sizeColumn = inserter.getColumnIndex("size");
            bitrateColumn = inserter.getColumnIndex("bitrate");
            initialColumn = inserter.getColumnIndex("initial");
            compilationColumn = inserter.getColumnIndex("compilation");
            albumArtistColumn = inserter.getColumnIndex("album_artist_name");

            if (fullSync) {

                String sql = "select count(*) from library where daap_server_id = ? and daap_song_id between ? and ?";
                gapCountStatement = database.compileStatement(sql);
                sql = "delete from library where daap_server_id = ? and daap_song_id between ? and ?";
                deleteGapStatement = database.compileStatement(sql);

                // Counts a row only when every stored field equals the incoming item, so a result
                // of 0 for an id that exists means the row changed.
                sql = "SELECT\n" +
                        "  count(*)\n" +
                        "FROM\n" +
                        "  library\n" +
                        "WHERE\n" +
                        "  daap_server_id = ?\n" +
                        "AND daap_song_id = ?\n" +
                        "AND artist_name = ?\n" +
                        "AND album_name = ?\n" +
                        "AND song_name = ?\n" +
                        "AND year = ?\n" +
                        "AND format = ?\n" +
                        "AND track_number = ?\n" +
                        "AND disc_number = ?\n" +
                        "AND genre = ?\n" +
                        "AND user_rating = ?\n" +
                        "AND duration = ?\n" +
                        "AND size = ?\n" +
                        "AND bitrate = ?\n" +
                        "AND compilation = ?\n" +
                        "AND album_artist_name = ?";
                existsStatement = database.compileStatement(sql);

                sql = "SELECT\n" +
                        "  count(*)\n" +
                        "FROM\n" +
                        "  library\n" +
                        "WHERE\n" +
                        "  daap_server_id = ?\n" +
                        "AND daap_song_id = ?";
                countStatement = database.compileStatement(sql);

                sql = "UPDATE library\n" +
                        "SET artist_name = ?,\n" +
                        " album_name = ?,\n" +
                        " song_name = ?,\n" +
                        " year = ?,\n" +
                        " format = ?,\n" +
                        " track_number = ?,\n" +
                        " disc_number = ?,\n" +
                        " genre = ?,\n" +
                        " user_rating = ?,\n" +
                        " duration = ?,\n" +
                        " size = ?,\n" +
                        " bitrate = ?,\n" +
                        " compilation = ?,\n" +
                        " album_artist_name = ?\n" +
                        "WHERE\n" +
                        "  daap_server_id = ?\n" +
                        "AND daap_song_id = ?";
                updateStatement = database.compileStatement(sql);
            }

            // The transaction is opened after the statements are compiled; finish ends it.
            database.beginTransaction();
        }

        @Override
        public final void finish() {

            // Rows with ids above the last received item are no longer on the server. Example: if
            // the last item had id 900, rows 901 through Integer.MAX_VALUE are deleted; with no
            // items at all lastSongId stays 0 and every row from id 1 upward is removed.
            if (fullSync) {
                deleteGap(session.model.lastSeen, lastSongId + 1, Integer.MAX_VALUE);
            }

            if (changed) {
                handler.sendMessage(handler.obtainMessage(16, ""));
            }

            if (!cancelled) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();
            // Cleared here so a later response starts uncancelled.
            cancelled = false;
        }

        @Override
        public final void write(CodeSource source) {

            // Once cancelled, remaining items are ignored; finish still runs and then rolls
            // everything back.
            if (cancelled)
                return;

            if (source.getCode() == DaapCode.mlit.code) {
                Track track = (Track) source;
                // Text fields are trimmed and nulls become empty strings before comparison;
                // albumArtistName is not trimmed, and the null checks below turn a missing one
                // into an empty string.
                track.artistName = trimOrEmpty(track.artistName);
                track.albumName = trimOrEmpty(track.albumName);
                track.setTitle(trimOrEmpty(track.title));
                track.genre = trimOrEmpty(track.genre);
                String artistName = track.artistName;
                String albumName = track.albumName;
                String songName = track.title;
                String albumArtistName = track.albumArtistName;

                if (fullSync) {

                    // Ids must arrive in ascending order. Example: previous id 40 followed by id
                    // 37 posts status 15 and cancels the import so it is rolled back; the gap
                    // range 41 to 36 is then empty and nothing is deleted.
                    int lastId = lastSongId;
                    lastSongId = track.id;
                    if (lastId > lastSongId) {
                        handler.sendMessage(handler.obtainMessage(15, "Sync not supported. Cancelling "));
                        cancelled = true;
                    }

                    // Example: previous id 10 and current id 15 delete stored rows 11 to 14, which
                    // the server no longer lists; consecutive ids give an empty range, which
                    // deleteGap skips.
                    deleteGap(session.model.lastSeen, lastId + 1, lastSongId - 1);

                    countStatement.bindLong(1, session.model.lastSeen);
                    countStatement.bindLong(2, track.id);
                    // A count of 1 means the row exists: it is left alone or updated in place, and
                    // the insert below is skipped.
                    if (countStatement.simpleQueryForLong() == 1) {

                        existsStatement.bindLong(1, session.model.lastSeen);
                        existsStatement.bindLong(2, track.id);
                        existsStatement.bindString(3, artistName == null ? "" : artistName);
                        existsStatement.bindString(4, albumName == null ? "" : albumName);
                        existsStatement.bindString(5, songName == null ? "" : songName);
                        existsStatement.bindLong(6, track.year);
                        // Format is stored upper-cased, so the comparison uses the same form.
                        existsStatement.bindString(7, track.format.toUpperCase(Locale.US));
                        existsStatement.bindLong(8, track.trackNumber);
                        existsStatement.bindLong(9, track.discNumber);
                        existsStatement.bindString(10, track.genre);
                        existsStatement.bindLong(11, track.rating);
                        existsStatement.bindLong(12, track.duration);
                        existsStatement.bindLong(13, track.size);
                        existsStatement.bindLong(14, track.bitrate);
                        existsStatement.bindLong(15, track.compilation ? 1 : 0);
                        existsStatement.bindString(16, albumArtistName == null ? "" : albumArtistName);

                        // The stored row differs from the server's data: update it in place
                        if (existsStatement.simpleQueryForLong() == 0) {
                            Strings.format(
                                    "update %d %s - %s - %s", track.id, track.title, artistName, albumName);
                            if (!changed) {
                                changed = true;
                            }
                            updateStatement.bindString(1, artistName == null ? "" : artistName);
                            updateStatement.bindString(2, albumName == null ? "" : albumName);
                            updateStatement.bindString(3, songName == null ? "" : songName);
                            updateStatement.bindLong(4, track.year);
                            updateStatement.bindString(5, track.format.toUpperCase(Locale.US));
                            updateStatement.bindLong(6, track.trackNumber);
                            updateStatement.bindLong(7, track.discNumber);
                            updateStatement.bindString(8, track.genre);
                            updateStatement.bindLong(9, track.rating);
                            updateStatement.bindLong(10, track.duration);
                            updateStatement.bindLong(11, track.size);
                            updateStatement.bindLong(12, track.bitrate);
                            updateStatement.bindLong(13, track.compilation ? 1 : 0);
                            updateStatement.bindString(14, albumArtistName == null ? "" : albumArtistName);
                            updateStatement.bindLong(15, session.model.lastSeen);
                            updateStatement.bindLong(16, track.id);
                            updateStatement.execute();

                        }
                        return;
                    }

                    // Reaching this point in a full sync means the id is new, which counts as a
                    // change before the insert.
                    if (!changed) {
                        changed = true;
                    }
                }


                // Insert path: every item in a plain sync, and new ids in a full sync.
                inserter.prepareForInsert();
                inserter.bind(serverIdColumn, session.model.lastSeen);
                inserter.bind(songIdColumn, track.id);
                inserter.bind(artistColumn, artistName == null ? "" : artistName);
                inserter.bind(albumColumn, albumName == null ? "" : albumName);
                inserter.bind(songNameColumn, songName == null ? "" : songName);
                inserter.bind(albumArtistColumn, albumArtistName == null ? "" : albumArtistName);
                inserter.bind(compilationColumn, track.compilation ? 1 : 0);
                inserter.bind(yearColumn, track.year);
                inserter.bind(formatColumn, track.format.toUpperCase(Locale.US));
                inserter.bind(trackColumn, track.trackNumber);
                inserter.bind(discColumn, track.discNumber);
                inserter.bind(genreColumn, track.genre);
                inserter.bind(ratingColumn, track.rating);
                inserter.bind(durationColumn, track.duration);
                inserter.bind(sizeColumn, track.size);
                inserter.bind(bitrateColumn, track.bitrate);

                String initial = "";
                // On API level 14 and above, names matched by HangulMatcher go through
                // stripAccents before the initials are taken; the name columns are already bound,
                // so only the initial uses the changed text.
                if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    if (HangulMatcher.matches(artistName)) {
                        artistName = AppUtils.stripAccents(artistName);
                    }

                    if (HangulMatcher.matches(albumName)) {
                        albumName = AppUtils.stripAccents(albumName);
                    }

                    if (HangulMatcher.matches(songName)) {
                        songName = AppUtils.stripAccents(songName);
                    }
                }

                // The initial holds the first character of artist, album and song, with a space
                // for each empty name. Example: artist Abba, empty album and song Dancing Queen
                // give A D.
                initial = new StringBuilder()
                        .append(artistName.length() > 0 ? artistName.charAt(0) : ' ')
                        .append(albumName.length() > 0 ? albumName.charAt(0) : ' ')
                        .append(songName.length() > 0 ? songName.charAt(0) : ' ')
                        .toString();
                inserter.bind(initialColumn, initial);
                inserter.execute();
            }
        }

        /**
         * Deletes this server's rows with song ids in min..max inclusive and returns how many
         * there were. An empty range (max below min) or no matching rows returns 0 without
         * touching the table; counting first means changed is set only when rows are actually
         * removed.
         */
        private long deleteGap(long serverId, int min, int max) {

            if (max - min >= 0) {

                gapCountStatement.bindLong(1, serverId);
                gapCountStatement.bindLong(2, min);
                gapCountStatement.bindLong(3, max);
                long count = gapCountStatement.simpleQueryForLong();

                if (count > 0) {
                    Strings.format("delete gap %d %d", min, max);
                    if (!changed) {
                        changed = true;
                    }

                    deleteGapStatement.bindLong(1, serverId);
                    deleteGapStatement.bindLong(2, min);
                    deleteGapStatement.bindLong(3, max);
                    deleteGapStatement.execute();

                    return count;
                }
            }
            return 0;
        }

        private static String trimOrEmpty(String in) {
            if (in == null) {
                in = "";
            }
            return in.trim();
        }

    }

    /**
     * Forwards each message's what and obj to the owner's listener as status and text; once the
     * owner has been collected, messages are dropped. Every sender here passes a String as obj.
     */
    private final static class MessageHandler extends Handler {

        private WeakReference<LibrarySync> owner;

        private MessageHandler(WeakReference<LibrarySync> ref) {
            owner = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            LibrarySync sync = owner.get();
            if (sync == null) {
                return;
            }
            sync.listener.onStatus(msg.what, (String) msg.obj);
        }
    }
}
