package net.evvivo.daaper;

import android.view.View;

import net.evvivo.daaper.service.LyricsService;
import net.evvivo.lib.android.ExternalFilesLocator;

/**
 * Fills both query fields from the toggle button's artist and album queries, then starts a lyrics
 * search with the same two values.
 */
public final class SearchClickListener implements View.OnClickListener
{
    private final MainActivity activity;
    private final ExternalFilesLocator entry;

    public SearchClickListener(MainActivity activity, ExternalFilesLocator entry)
    {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view)
    {
        MainActivity activity = this.activity;
        ExternalFilesLocator entry = this.entry;

        activity.queryEdit1.setText(activity.playerFragment.extendedToggleButton.artistQuery);
        activity.queryEdit2.setText(activity.playerFragment.extendedToggleButton.albumQuery);

        // A new service is built for every click, so repeated clicks start separate searches.
        new LyricsService(activity, MainActivity.getServices(), entry)
            .setQuery(activity.playerFragment.extendedToggleButton.artistQuery,
                      activity.playerFragment.extendedToggleButton.albumQuery)
            .execute();
    }
}
