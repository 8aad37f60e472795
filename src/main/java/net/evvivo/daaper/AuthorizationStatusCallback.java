/*
 * Turns integer authorization status values into UI changes. It shows or dismisses one progress
 * dialog kept in the activity's dialog field. Once an outcome arrives, it removes the
 * backendAuthentication entry from the shared services.
 */
package net.evvivo.daaper;

import android.widget.Toast;

import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;

final class AuthorizationStatusCallback implements EventTracker.ValueListener<Integer>
{
    private final MainActivity activity;

    AuthorizationStatusCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onValue(Integer event)
    {
        MainActivity activity = this.activity;

        // 0 opens the dialog only when none is showing, so repeated 0 values do not stack dialogs.
        // -1 shows an error toast and then falls into the 1 case, so both outcomes dismiss the
        // dialog and remove the entry. Any other value does nothing.
        switch ((Integer)event) {
            case 0:
                if (activity.dialog == null) {
                    activity.dialog = DialogUtils.showProgress(
                        activity, activity.getString(R.string.requesting_authorization),
                        "Please wait...").dialog;
                    // Touching outside the dialog does not cancel it, so it stays until an outcome
                    // value arrives.
                    activity.dialog.setCanceledOnTouchOutside(false);
                    activity.dialog.show();
                }
                break;
            case -1:
                Toast.makeText(
                    activity, "Error authorizing credentials", Toast.LENGTH_LONG).show();
                //no break - fall through
            case 1:
                if (activity.dialog != null) {
                    activity.dialog.dismiss();
                    // Cleared so that a later 0 can open a fresh dialog.
                    activity.dialog = null;
                }
                MainActivity.getServices().remove("backendAuthentication");
                break;
        }
    }
}
