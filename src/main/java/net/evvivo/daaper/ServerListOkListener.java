/*
 * Stateless dialog button listener whose single shared instance calls
 * DaapServerListActivity.onNoticeConfirmed for any button pressed, without using the dialog.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

final class ServerListOkListener implements DialogInterface.OnClickListener
{
    static final DialogInterface.OnClickListener instance = new ServerListOkListener();

    private ServerListOkListener()
    {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        DaapServerListActivity.onNoticeConfirmed();
    }
}
