/*
 * LockedTask worker that receives network addresses as varargs and returns the activity's
 * createBrowser result. That result is a holder for the browser and its listener, which
 * ServerBrowserInitCallback later unpacks. The worker publishes no progress.
 */
package net.evvivo.daaper;

import java.net.InetAddress;

import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class InetAddressesCallback implements LockedTask.Worker<InetAddress, Void, DaapServerBrowseActivity.JmdnsHolder>
{
    private final DaapServerBrowseActivity activity;

    InetAddressesCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final DaapServerBrowseActivity.JmdnsHolder work(ProgressPublisher<Void> source, InetAddress... event)
    {
        return activity.createBrowser(event);
    }
}
