/*
 * Abstract PreferenceActivity base whose lifecycle, title and configuration overrides each pass
 * straight to the superclass and add nothing. Subclasses such as SettingsActivity override the
 * same callbacks and reach PreferenceActivity through these pass-throughs, so Android's rule that
 * lifecycle overrides call super still holds through this layer.
 */
package net.evvivo.daaper.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The {@link PreferenceActivity} base of the settings screen.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
    }

    /**
     * Android delivers this only for configuration changes the activity declares it handles
     * itself; other changes recreate the activity instead.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
