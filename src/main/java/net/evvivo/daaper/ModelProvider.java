package net.evvivo.daaper;

import net.evvivo.common.async.Tracker;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.android.MediaMountReceiver;

/**
 * Mount receiver whose tracker is the shared AppServices instance.
 */
public final class ModelProvider extends MediaMountReceiver
{
    @Override
    public final Tracker createTracker()
    {
        return AppServices.getInstance();
    }
}
