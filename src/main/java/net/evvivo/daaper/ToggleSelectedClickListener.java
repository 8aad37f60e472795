/*
 * Flips the clicked view's selected state. Turning it off clears the activity's filters and
 * refreshes the song list; turning it on does nothing further.
 */
package net.evvivo.daaper;

import android.view.View;

final class ToggleSelectedClickListener implements View.OnClickListener
{
    private final MainActivity activity;

    ToggleSelectedClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        view.setSelected(!view.isSelected());
        // Checked after the flip, so this branch runs when the view was selected before the click.
        if (!view.isSelected()) {
            activity.clearFilters();
            activity.getSongListAdapter().refresh();
        }
    }
}
