/*
 * Forwards a compound button's checked change to the activity's onShareToggled. Only the button is
 * passed on; the isChecked argument is not.
 */
package net.evvivo.daaper;

import android.widget.CompoundButton;

final class ShareToggleListener implements CompoundButton.OnCheckedChangeListener
{
    private final DaapServerListActivity activity;

    ShareToggleListener(DaapServerListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        activity.onShareToggled(button);
    }
}
