/*
 * Media mount receiver whose createTracker supplies the instance returned by
 * AppServices.getInstance as its event tracker.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.android.MediaMountReceiver;
import net.evvivo.task.EventTracker;

public final class ModelProvider extends MediaMountReceiver
{
    @Override
    public final EventTracker createTracker()
    {
        return AppServices.getInstance();
    }
}
