/*
 * Stateless dialog button listener that passes the dialog to MainActivity.exitApp whichever button
 * is pressed; the single shared instance can be attached to any number of dialogs.
 */
package net.evvivo.daaper;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
    static final DialogInterface.OnClickListener instance = new DismissClickListener();

    private DismissClickListener()
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        MainActivity.exitApp(dialog);
    }
}
