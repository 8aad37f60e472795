package net.evvivo.daaper;

import java.net.InetAddress;

import net.evvivo.common.async.TaskHandle;
import net.evvivo.common.async.TaskRunner;

/**
 * Background job that builds the server browser from the resolved addresses in the event array.
 */
final class InetAddressesCallback implements TaskRunner.Job
{
    private final DaapServerBrowseActivity activity;

    InetAddressesCallback(DaapServerBrowseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final Object execute(TaskHandle source, Object[] event)
    {
        DaapServerBrowseActivity activity = this.activity;
        return activity.createBrowser((InetAddress[])event);
    }
}
