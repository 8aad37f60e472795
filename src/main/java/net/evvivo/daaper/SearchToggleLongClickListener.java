/*
 * Long-click listener that returns the activity's toggleSearch result, so the long press counts as
 * handled only when that call returns true.
 */
package net.evvivo.daaper;

import android.view.View;

final class SearchToggleLongClickListener implements View.OnLongClickListener
{
    private final MainActivity activity;

    SearchToggleLongClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        return activity.toggleSearch();
    }
}
