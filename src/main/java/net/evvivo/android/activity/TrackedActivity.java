/*
 * Base activity that reports each lifecycle callback to an ActivityTracker as an integer code: 10
 * create, 20 restart, 30 start, 40 restore, 50 resume, 60 pause, 70 save, 80 stop, 90 destroy.
 * onCreate asks the subclass for a CacheProvider and builds the tracker over that provider's
 * EventTracker, keyed by the simple class name and this instance's hash code. Each callback calls
 * super first and records its code after super returns.
 */
package net.evvivo.android.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;

public abstract class TrackedActivity extends AppCompatActivity
        implements ActivityLifeCycleNotifier {

    public final String simpleName = getClass().getSimpleName();

    @Override
    public final String getIdentifier() {
        // tracker is null until onCreate runs, so this method and every callback below need
        // onCreate first.
        return tracker.identifier;
    }

    private CacheProvider provider;

    private ActivityTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called with the simple class name; the returned provider's cache is where every event
        // below is written.
        this.provider = createProvider(simpleName);
        this.provider.createCache();
        tracker = new ActivityTracker(simpleName, hashCode(), provider.getCache());
        super.onCreate(savedInstanceState);
        tracker.trackEvent(10);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        tracker.trackEvent(20);
    }

    @Override
    public void onStart() {
        super.onStart();
        tracker.trackEvent(30);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tracker.trackEvent(40);
    }

    @Override
    public void onRestoreInstanceState(
            Bundle savedInstanceState,
            PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Shares code 40 with the one-argument restore, so the store does not tell the two apart.
        tracker.trackEvent(40);
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.trackEvent(50);
    }

    @Override
    public void onPause() {
        super.onPause();
        tracker.trackEvent(60);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        tracker.trackEvent(70);
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.trackEvent(80);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tracker.trackEvent(90);
    }

    public CacheProvider getProvider() {
        return this.provider;
    }

    public abstract CacheProvider createProvider(String simpleName);
}
