/*
 * Runnable whose run method has an empty body, so posting it has no effect.
 */
package net.evvivo.daaper;

final class NoOpRunnable implements Runnable
{
    private final MainActivity activity;

    NoOpRunnable(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
    }
}
