/*
 * Delegates to the media player returned by the activity's getMediaPlayer, which is looked up each
 * time run is called rather than at construction.
 */
package net.evvivo.daaper;

/**
 * Runnable that starts the player service.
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
        activity.getMediaPlayer().startPlayerService();
    }
}
