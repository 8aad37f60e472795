/*
 * Hands a tap on the query panel's submit button to MainActivity.fetchLyrics, along with the
 * locator given at construction.
 */
package net.evvivo.daaper;

import android.view.View;

import net.evvivo.lib.android.ExternalFilesLocator;

public final class BrowserQuerySubmitListener implements View.OnClickListener
{
    private final MainActivity activity;
    private final ExternalFilesLocator entry;

    public BrowserQuerySubmitListener(MainActivity activity, ExternalFilesLocator entry)
    {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view)
    {
        activity.fetchLyrics(entry);
    }
}
