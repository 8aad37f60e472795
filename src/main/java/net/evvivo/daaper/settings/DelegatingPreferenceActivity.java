package net.evvivo.daaper.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An app compat {@link PreferenceActivity} delegator.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate compatDelegate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The delegate is set up before the framework onCreate, as AppCompatDelegate expects.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity's own post-create, once the content view exists.
        getDelegate().c();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(final int layout) {
        // Content view calls go to the delegate so its compat decor wraps the layout.
        getDelegate().b(layout);
    }

    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Routed to the delegate so the compat action bar rebuilds the menu.
        getDelegate().g();
    }

    private AppCompatDelegate getDelegate() {
        // Created lazily on first use; onCreate is normally the first caller.
        if (compatDelegate == null) {
            compatDelegate = AppCompatDelegate.create(this, null);
        }

        return compatDelegate;
    }
}
