/*
 * Click listener for a checkable text row that flips its checked state and copies the new state
 * into the activity's exitAfterUpdate flag.
 */
package net.evvivo.daaper;

import android.view.View;
import android.widget.CheckedTextView;

import net.evvivo.lib.Strings;

final class ExitOnUpdateToggleListener implements View.OnClickListener
{
    private final DaapServerListActivity activity;

    ExitOnUpdateToggleListener(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        // The cast requires the listener to be set only on a CheckedTextView; any other view type
        // throws ClassCastException.
        CheckedTextView checkBox = (CheckedTextView)view;
        checkBox.toggle();
        activity.exitAfterUpdate = checkBox.isChecked();
        Strings.format("exitOnServerUpdate %b", activity.exitAfterUpdate);
    }
}
