/*
 * On click, it collapses every entry of the Play Queue fragment, but only while the pager is
 * showing the Play Queue tab.
 */
package net.evvivo.daaper;

import android.view.View;

import net.evvivo.daaper.view.fragment.PlayQueueFragment;

final class PlayQueueClickListener implements View.OnClickListener
{
    private final MainActivity activity;

    PlayQueueClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        // The tab is found by its title in the activity's tabs list, and the same title is the key
        // into fragments. The fragment stored there must be a PlayQueueFragment, or the cast
        // fails.
        if (activity.listPager.getCurrentItem() == activity.tabs.indexOf("Play Queue")) {
            PlayQueueFragment currentFragment =
                (PlayQueueFragment)activity.fragments.get("Play Queue");
            currentFragment.collapseAll();
        }
    }
}
