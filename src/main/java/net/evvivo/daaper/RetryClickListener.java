package net.evvivo.daaper;

import android.content.DialogInterface;

import net.evvivo.daaper.service.ServerRequests;

/**
 * Dialog button listener that hands its request task to the activity's cancel check.
 */
final class RetryClickListener implements DialogInterface.OnClickListener
{
    private final ServerRequests.RequestTask task;

    RetryClickListener(ServerRequests.RequestTask task)
    {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        MainActivity.cancelCheck(task);
    }
}
