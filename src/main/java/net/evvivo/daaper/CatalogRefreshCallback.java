/*
 * Handles a boolean catalog-refresh event. On true it asks the activity to mark its fragments for
 * refresh, then stores FALSE under catalogRefresh in the shared services; false changes nothing.
 */
package net.evvivo.daaper;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.task.EventTracker;

final class CatalogRefreshCallback implements EventTracker.ValueListener<Boolean>
{
    private final MainActivity activity;

    CatalogRefreshCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onValue(Boolean event)
    {
        // Unboxing requires a non-null event.
        boolean refreshed = event.booleanValue();

        AppServices services = MainActivity.getServices();

        if (refreshed) {
            activity.markFragmentsForRefresh();

            services.putBoolean("catalogRefresh", Boolean.FALSE);
        }
    }
}
