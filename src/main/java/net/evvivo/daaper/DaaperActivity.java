/*
 * Base activity that ties each screen's lifecycle to AccountHelper. It starts the helper on resume
 * and stops it on pause. On destroy it removes two saved state entries from the shared AppServices
 * model. The provider it creates is an AccountHelper, and the protected accessors cast the
 * inherited provider back to that type to reach the application, its data model and the account
 * picker.
 */
package net.evvivo.daaper;

import android.content.Intent;

import net.evvivo.android.activity.CacheProvider;
import net.evvivo.android.activity.TrackedActivity;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.DaapServerStore;

public class DaaperActivity extends TrackedActivity {

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the start in onResume, so each resume's start is matched by a stop.
        AccountHelper.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountHelper.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppServices appServices = AccountHelper.getModel();
        // Clears the two state entries kept in the shared model so they do not outlive this
        // activity; each is removed only when present.
        if (appServices.hasKey("daaperState")) {
            appServices.remove("daaperState");
        }
        if (appServices.hasKey("daaperStateContext")) {
            appServices.remove("daaperStateContext");
        }
    }

    @Override
    public final CacheProvider createProvider(final String name) {
        // Each provider name gets a new AccountHelper bound to this activity; the accessors below
        // rely on the provider being of that type.
        return new AccountHelper(this, name);
    }

    protected final AccountHelper getController() {
        return (AccountHelper) super.getProvider();
    }

    protected final DaapServerStore getModel() {
        return ((AccountHelper)super.getProvider()).getDaaperApplication().dataModel;
    }

    protected final DaaperApplication getDaaperApplication() {
        return ((AccountHelper) super.getProvider()).getDaaperApplication();
    }

    protected static AppServices getStateStore() {
        return AccountHelper.getModelStore();
    }

    /**
     * Delegates to the helper's account picker, which receives the caller's callback.
     */
    protected final void pushState(AccountHelper.AccountCallback callback) {
        ((AccountHelper) super.getProvider()).pickAccount(callback);
    }

    /**
     * The helper's boolean is returned unchanged, so callers learn whether it handled this result.
     */
    protected final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return ((AccountHelper) super.getProvider()).handleActivityResult(requestCode, resultCode, data);
    }

}
