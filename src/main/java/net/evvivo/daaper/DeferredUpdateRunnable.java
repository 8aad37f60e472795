/*
 * Slides the activity to the player view, then creates the song detail frame only if the
 * activity's songDetailCreated flag shows it does not exist yet.
 */
package net.evvivo.daaper;

final class DeferredUpdateRunnable implements Runnable
{
    private final MainActivity activity;

    DeferredUpdateRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.slideToPlayer();
        if (!activity.songDetailCreated) {
            activity.createSongDetailFrame();
        }
    }
}
