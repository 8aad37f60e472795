/*
 * Long-press handler that fills the activity's browser query form with the song title and artist
 * for the current track. It looks these up through a new `LyricsService`, and only when both
 * values are present does it fill and show the form and attach new submit and reset listeners.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.Button;

import net.evvivo.daaper.BrowserQueryResetListener;
import net.evvivo.daaper.BrowserQuerySubmitListener;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;
import net.evvivo.daaper.service.LyricsService;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.network.client.http.lyrics.LyricsCache;

public final class BrowserLongClickListener
implements View.OnLongClickListener {

    private final PlayerFragment fragment;
    private final MainActivity activity;
    private final ExternalFilesLocator locator;

    /**
     * The values come from the lyrics cache entry for the song and artist names in `mediaBean`,
     * not directly from the bean. If either value is null, nothing is changed. The method always
     * returns true, so the long press counts as handled.
     */
    @Override
    public final boolean onLongClick(View view) {
        PlayerFragment playerFragment = this.fragment;
        MainActivity mainActivity = this.activity;
        ExternalFilesLocator efl = this.locator;
        LyricsService ls = new LyricsService(mainActivity,
                playerFragment.preferences, efl);
        LyricsCache cache = ls.getLyricsFile(playerFragment.mediaBean.songName,
                playerFragment.mediaBean.artistName);
        String[] data = new String[] {cache.getSong(), cache.getArtist()};
        String title = data[0];
        String artist = data[1];
        if(artist != null && title != null) {
            String[] res = new String[] {
                    activity.getResources().getString(R.string.title),
                    activity.getResources().getString(R.string.artist)};
            // Labels are set from string resources before the fields are filled, and the container
            // is made visible only after all four are set.
            activity.queryLabel1.setText(res[0]);
            activity.queryLabel2.setText(res[1]);
            activity.queryEdit1.setText(title);
            activity.queryEdit2.setText(artist);
            activity.browserQueryContainer.setVisibility(View.VISIBLE);
            Button submitButton = (Button) activity.findViewById(R.id.browserQuerySubmit);
            // The submit and reset listeners use the music directory of the application, not the
            // locator field.
            ExternalFilesLocator musicDirectory = activity.application.musicDirectory;
            submitButton.setOnClickListener(new BrowserQuerySubmitListener(activity, musicDirectory));
            Button resetButton = (Button) activity.findViewById(R.id.browserQueryReset);
            resetButton.setOnClickListener(new BrowserQueryResetListener(activity, musicDirectory));
        }
        return true;
    }

    /**
     * `efl` is used only to build the `LyricsService`.
     */
    public BrowserLongClickListener(PlayerFragment fragment, MainActivity activity,
            ExternalFilesLocator efl) {
        super();
        this.fragment = fragment;
        this.activity = activity;
        this.locator = efl;
    }

}
