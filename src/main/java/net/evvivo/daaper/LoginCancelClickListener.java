package net.evvivo.daaper;

import android.content.DialogInterface;

import net.evvivo.daaper.service.ServerRequests;

/**
 * Dialog button listener that hands its request task to the activity's cancelLogin.
 */
final class LoginCancelClickListener implements DialogInterface.OnClickListener
{
    private final ServerRequests.RequestTask task;

    LoginCancelClickListener(ServerRequests.RequestTask task)
    {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Only the task is told to cancel. Closing the dialog is left to the dialog's own button
        // handling.
        MainActivity.cancelLogin(task);
    }
}
