package net.evvivo.daaper;

import android.view.View;

/**
 * Click listener that forwards any click to the activity's artwork search update.
 */
public final class ActionClickListener implements View.OnClickListener
{
    private final MainActivity activity;

    public ActionClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.updateArtworkSearch();
    }
}
