/*
 * Finds a lyrics folder and runs lyrics fetching as a locked task that writes to the model's
 * "lyricsText" key. The start and result callbacks set "onProgressWheel" to 3 and -3.
 * runLyricsTask does the work: mode 0 fetches, and mode 1 fetches again only for a new song or
 * artist.
 */
package net.evvivo.daaper.service;

import android.content.Context;

import java.io.File;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.network.client.http.lyrics.LyricsCache;
import net.evvivo.task.LockedTask;

public final class LyricsService {
    AppServices model;
    private Context context;
    private ExternalFilesLocator storage;

    public LyricsService(Context context, AppServices model, ExternalFilesLocator storage) {
        this.context = context;
        this.model = model;
        this.storage = storage;
    }

    public final LyricsCache getLyricsFile(String cachedSong, String cachedArtist) {
        File rootDir;
        // The folder sits beside the primary dir when useExternalStorage is set, and beside
        // getExternalDir(false) otherwise. mkdir creates only the last directory level.
        if (((DaaperApplication) context.getApplicationContext()).useExternalStorage) {
            rootDir = storage.getPrimaryDir().getParentFile();
        } else {
            rootDir = storage.getExternalDir(false).getParentFile();
        }
        File musicDir = new File(rootDir, "lyrics");
        if (!musicDir.exists()) {
            musicDir.mkdir();
        }

        return new LyricsCache(musicDir, cachedSong, cachedArtist);
    }

    public final void fetchLyrics(int mode, LyricsCache cache, String cachedSong, String cachedArtist) {
        LockedTask task = new LockedTask<>(model, "lyricsText", model.stringType);
        task.preExecuteListener = new LyricsStartCallback(this);
        task.resultListener = new LyricsErrorCallback(this);
        task.worker = LyricsTaskFunction.INSTANCE;
        // Argument order matters: runLyricsTask reads mode, song, artist and the cache at indexes
        // 0 to 3.
        task.executeLocked(mode, cachedSong, cachedArtist, cache);
    }

    static final Void runLyricsTask(Object[] parameters) {
        int mode = (int) parameters[0];
        LyricsCache file = (LyricsCache) parameters[3];

        switch (mode) {
            case 0: // load existing
                file.fetch();
                break;
            case 1: // request new
                String song = (String) parameters[1];
                String artist = (String) parameters[2];

                // The same song and artist leaves the cache untouched. A new song or artist
                // updates both fields, deletes the old file and fetches again. Modes other than 0
                // and 1 do nothing.
                if (!file.cachedSong.equals(song) || !file.cachedArtist.equals(artist)) {
                    file.cachedSong = song;
                    file.cachedArtist = artist;
                    file.delete();
                    file.fetch();
                    break;
                }
        }
        return null;
    }

}
