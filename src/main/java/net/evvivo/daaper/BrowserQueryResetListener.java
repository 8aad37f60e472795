package net.evvivo.daaper;

import android.view.View;

import net.evvivo.daaper.model.SongDetails;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.lib.android.ExternalFilesLocator;

/**
 * Fills both query fields again with the playing song's title and artist, then starts a lyrics
 * search with the same two values.
 */
public final class BrowserQueryResetListener implements View.OnClickListener
{
    private final MainActivity activity;
    private final ExternalFilesLocator entry;

    public BrowserQueryResetListener(MainActivity activity, ExternalFilesLocator entry)
    {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view)
    {
        // The player's song keeps its title in songName and its artist in artistName.
        SongDetails song = activity.playerFragment.mediaBean;
        // The fields are refilled first, so they show the song's own values again.
        activity.queryEdit1.setText(song.songName);
        activity.queryEdit2.setText(song.artistName);

        // A new service is built for every click, so repeated clicks start separate searches.
        LyricsService service = new LyricsService(activity, MainActivity.getServices(), entry);
        // The file name and the query both use the song's own title and artist, not the field
        // text. mediaBean must not be null when this runs.
        service.fetchLyrics(1, service.getLyricsFile(song.songName, song.artistName), song.songName, song.artistName);
    }
}
