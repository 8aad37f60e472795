package net.evvivo.daaper;

/**
 * Reloads the song list's section counts before the list, so the list refresh sees fresh counts.
 */
final class RefreshRunnable implements Runnable
{
    private final MainActivity activity;

    RefreshRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.getSongListAdapter().reload();
        activity.getSongListAdapter().refresh();
    }
}
