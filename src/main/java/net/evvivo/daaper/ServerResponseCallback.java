/*
 * Shows an HTML server response in a dialog. It removes the stored serverResponseHTML entry, takes
 * the stored response code, and renders the HTML event in a WebView. The dialog's close button
 * gets a listener that receives the code and the services.
 */
package net.evvivo.daaper;

import android.webkit.WebView;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.EventTracker;

final class ServerResponseCallback implements EventTracker.ValueListener<String>
{
    private final MainActivity activity;

    ServerResponseCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onValue(String html)
    {
        AppServices services = MainActivity.getServices();

        // The HTML arrives as the event itself, so the stored copy is dropped before the dialog is
        // built.
        services.remove("serverResponseHTML");
        // pop returns the last stored response code and removes it.
        int code = services.pop("serverResponseCode", services.intType).intValue();

        WebView wv = new WebView(activity);
        wv.loadData(html, "text/html", null);

        DialogUtils.createDialogBuilder(activity).setTitle(activity.getString(R.string.server_response)).setView(wv)
            .setNegativeButton(activity.getString(R.string.close), new ServerErrorRetryListener(activity, code, services))
            .show();

    }
}
