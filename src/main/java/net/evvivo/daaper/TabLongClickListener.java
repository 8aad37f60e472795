/*
 * A long press clears the current tab's text constraint and, depending on the tab, also clears
 * filters or offers to clear the play queue. The current tab's title selects the fragment, which
 * must implement ConstraintHolder. It returns false, leaving the press unhandled, only when the
 * tab is not Artist, Album or Play Queue and there was no constraint to clear.
 */
package net.evvivo.daaper;

import android.view.View;

import net.evvivo.daaper.view.fragment.ConstraintHolder;

final class TabLongClickListener implements View.OnLongClickListener
{
    private final MainActivity activity;

    TabLongClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        String tab = activity.tabs.get(activity.listPager.getCurrentItem());
        ConstraintHolder adapter =
            (ConstraintHolder)activity.fragments.get(tab);

        CharSequence constraint = adapter.getConstraint();

        boolean refresh = false;
        // A null or empty constraint counts as nothing to clear; for example, on another tab a
        // constraint of "ab" becomes "", the song list refreshes, and true is returned.
        if (constraint != null &&
            constraint.length() > 0) {
            adapter.setConstraint("");
            refresh = true;
        }

        // Artist and Album always deselect the filter toggle, clear filters and refresh the song
        // list, even when there was no constraint.
        if (tab.equals("Artist") ||
            tab.equals("Album")) {
            activity.filterToggle.setSelected(false);
            activity.clearFilters();
            activity.getSongListAdapter().refresh();
        } else if (tab.equals("Play Queue")) {
            // The clear-queue dialog is shown regardless; the song list is refreshed only when a
            // constraint was cleared.
            activity.showClearQueueDialog();
            if (refresh) activity.getSongListAdapter().refresh();
        } else if (refresh) {
            activity.getSongListAdapter().refresh();
        } else return false;

        return true;
    }
}
