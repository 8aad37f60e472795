package net.evvivo.daaper;

/**
 * Reloads the session's count index before the song list, so the list refresh sees fresh counts.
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
        MainActivity activity = this.activity;

        activity.app.getSession().countIndex.reload();
        activity.getSongListAdapter().refresh();
    }
}
