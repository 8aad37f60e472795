/*
 * When run, it collapses the player only if the activity's player state equals 2; any other state
 * leaves the player as it is.
 */
package net.evvivo.daaper;

final class ServiceStatusCheckRunnable implements Runnable
{
    private final MainActivity activity;

    ServiceStatusCheckRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (activity.playerState.state == 2) {
            activity.collapsePlayer();
        }
    }
}
