package net.evvivo.daaper;

import android.webkit.WebView;

import net.evvivo.common.async.Tracker;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.util.DialogUtils;

/**
 * Shows the server's HTML response in a dialog whose close button carries the stored response
 * code.
 */
final class ServerResponseCallback implements Tracker.Listener
{
    private final MainActivity activity;

    ServerResponseCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onEvent(Object event)
    {
        MainActivity activity = this.activity;
        String html = (String)event;

        AppServices services = MainActivity.getServices();

        // The stored HTML is dropped first; the HTML shown comes from the event itself.
        services.remove("serverResponseHTML");
        // put returns the previous value, so code is the last stored response code while the
        // default is written back.
        int code = services.put("serverResponseCode", services.defaultCode).intValue();

        WebView wv = new WebView(activity);
        wv.loadData(html, "text/html", null);

        DialogUtils.createDialogBuilder(activity).a(activity.getString(R.string.server_response)).a(wv)
            .a(activity.getString(R.string.close), new ServerErrorRetryListener(activity, code, services))
            .b();

    }
}
