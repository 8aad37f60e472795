/*
 * Base activity that gives each screen an AccountHelper and keeps the shared "daaperState" at
 * started while the activity is resumed and at stopped while it is paused.
 */
package net.evvivo.daaper;

import android.os.Bundle;

import net.evvivo.android.activity.CacheProvider;
import net.evvivo.android.activity.VoiceActivity;
import net.evvivo.daaper.model.AppServices;

public class SessionActivity extends VoiceActivity {

    public AccountHelper accountSession;

    @Override
    protected final CacheProvider createProvider(String simpleName) {
        return new AccountHelper(this, simpleName);
    }

    public static AppServices getModel() {
        return AccountHelper.getModelStore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider is built inside super.onCreate through createProvider, so this cast has to
        // follow that call.
        accountSession = (AccountHelper) provider;
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountHelper.start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AccountHelper.stop();
    }
}
