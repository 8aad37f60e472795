package net.evvivo.daaper;

/**
 * Runnable that asks the session to refresh with the flag set to true.
 */
final class StartServiceRunnable implements Runnable
{
    private final MainActivity activity;

    StartServiceRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.app.getSession().refresh(true);
    }
}
