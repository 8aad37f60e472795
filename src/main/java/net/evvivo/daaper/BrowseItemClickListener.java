/*
 * Item click listener for a server list that passes the adapter it was built with and the tapped
 * position to the activity's onServerSelected; the row view and id are not passed on.
 */
package net.evvivo.daaper;

import android.view.View;
import android.widget.AdapterView;

import net.evvivo.daaper.model.LabeledAdapter;

final class BrowseItemClickListener implements AdapterView.OnItemClickListener
{
    private final DaapServerBrowseActivity activity;
    private final LabeledAdapter server;

    BrowseItemClickListener(DaapServerBrowseActivity activity, LabeledAdapter server)
    {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public final void onItemClick(AdapterView<?> list, View view, int position, long id)
    {
        activity.onServerSelected(server, position);
    }
}
