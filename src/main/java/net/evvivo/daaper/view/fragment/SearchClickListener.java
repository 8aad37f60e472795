/*
 * Click handler that starts a lyrics fetch for the track in `mediaBean`. Each click builds a new
 * `LyricsService` from the activity, the fragment's preferences and the locator.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.network.client.http.lyrics.LyricsCache;

public final class SearchClickListener
implements View.OnClickListener {

    private final PlayerFragment fragment;
    private final MainActivity activity;
    private final ExternalFilesLocator locator;

    /**
     * The cache entry is looked up by song and artist name and passed to `fetchLyrics` with 0 and
     * two null arguments; this method does not read any result.
     */
    @Override
    public final void onClick(View v) {
        PlayerFragment playerFragment = this.fragment;
        MainActivity mainActivity = this.activity;
        ExternalFilesLocator efl = this.locator;
        LyricsService ls = new LyricsService(mainActivity,
                playerFragment.preferences, efl);
        LyricsCache cache = ls.getLyricsFile(playerFragment.mediaBean.songName,
                playerFragment.mediaBean.artistName);
        ls.fetchLyrics(0, cache, null, null);
    }

    public SearchClickListener(PlayerFragment fragment, MainActivity activity,
            ExternalFilesLocator efl) {
        super();
        this.fragment = fragment;
        this.activity = activity;
        this.locator = efl;
    }

}
