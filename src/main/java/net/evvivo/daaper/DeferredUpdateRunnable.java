package net.evvivo.daaper;

/**
 * Slides to the player and builds the song detail frame only the first time.
 */
final class DeferredUpdateRunnable implements Runnable
{
    private final MainActivity outer;

    DeferredUpdateRunnable(MainActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.slideToPlayer();
        if (!outer.songDetailCreated) {
            outer.createSongDetailFrame();
        }
    }
}
