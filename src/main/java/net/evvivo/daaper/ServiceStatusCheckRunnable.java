package net.evvivo.daaper;

/**
 * Collapses the player only when its state is 2.
 */
final class ServiceStatusCheckRunnable implements Runnable
{
    private final MainActivity outer;

    ServiceStatusCheckRunnable(MainActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        if (outer.playerState.state == 2) {
            outer.collapsePlayer();
        }
    }
}
