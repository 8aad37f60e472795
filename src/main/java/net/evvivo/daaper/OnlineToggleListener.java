/*
 * Forwards a compound button's checked change to the activity's onOnlineToggled. Only the button
 * is passed on; the isChecked argument is not.
 */
package net.evvivo.daaper;

import android.widget.CompoundButton;

final class OnlineToggleListener implements CompoundButton.OnCheckedChangeListener
{
    private final DaapServerListActivity activity;

    OnlineToggleListener(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        activity.onOnlineToggled(button);
    }
}
