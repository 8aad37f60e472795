/*
 * When a dialog is dismissed, it clears the activity's newFeatureDialog field, so the activity no
 * longer refers to the closed dialog.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener
{
    private final MainActivity activity;

    DismissListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        activity.newFeatureDialog = null;
    }
}
