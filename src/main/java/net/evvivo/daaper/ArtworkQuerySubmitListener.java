/*
 * Click listener that forwards any click to the activity's updateArtworkSearch, ignoring which
 * view was clicked; it keeps no state of its own.
 */
package net.evvivo.daaper;

import android.view.View;

public final class ArtworkQuerySubmitListener implements View.OnClickListener
{
    private final MainActivity activity;

    public ArtworkQuerySubmitListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.updateArtworkSearch();
    }
}
