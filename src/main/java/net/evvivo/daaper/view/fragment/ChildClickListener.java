/*
 * Forwards a child tap in an expandable list to `PlayQueueFragment.playChild`, using the group and
 * child positions; whether the click counts as handled is whatever `playChild` returns.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.ExpandableListView;

final class ChildClickListener
implements ExpandableListView.OnChildClickListener {

    private final PlayQueueFragment fragment;

    ChildClickListener(PlayQueueFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean onChildClick(
            ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        return fragment.playChild(groupPosition, childPosition);
    }

}
