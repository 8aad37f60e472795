/*
 * When a dialog is cancelled, for example with the back button, it calls onCancel on the request
 * task given at construction; the dialog itself is not used.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

import net.evvivo.daaper.service.ServerRequests;

final class CancelSessionListener implements DialogInterface.OnCancelListener
{
    private final ServerRequests.RequestTask status;

    CancelSessionListener(ServerRequests.RequestTask status)
    {
        this.status = status;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        status.onCancel();
    }
}
