/*
 * Reacts to a Boolean store value by refreshing the activity's controller. When a
 * "launchPurchaseFlow" request is pending, it can also start an IabHelper purchase session, and
 * PurchaseFlowStarter takes over when setup ends. The request is consumed, so it starts at most
 * once.
 */
package net.evvivo.daaper;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.Strings;
import net.evvivo.task.EventTracker;

final class StateChangeListener implements EventTracker.ValueListener<Boolean> {
    private final MainActivity activity;
    private final AppServices store;

    @Override
    public final void onValue(Boolean value) {
        MainActivity activity = this.activity;
        AppServices store = this.store;
        Boolean execute = value;
        activity.getController().refresh();
        if (store.hasValue("launchPurchaseFlow")) {
            // Popped before the value is checked, so even a true value clears the pending request.
            store.pop("launchPurchaseFlow", store.booleanType);
            // Only a false value launches the flow; a null value would throw on unboxing.
            if (!execute) {
                LicenseManager licenseManager = activity.billingHelper;
                String account = activity.accountSession.getDaaperApplication().getUserAccount();
                // Same single-session guard as LicenseManager.checkAccess; running stays set until
                // dispose.
                if (licenseManager.running) {
                    throw new IllegalStateException("already running");
                }
                licenseManager.running = true;
                licenseManager.iabHelper = new IabHelper(licenseManager.activity, LicenseManager.getPublicKey());
                licenseManager.iabHelper.enableDebugLogging();
                PurchaseResultListener listener = new PurchaseResultListener(licenseManager);
                // The MD5 account name becomes the purchase payload, which is later read back as
                // the account key for verification.
                String userAccount = Strings.md5Name(account, null);
                PurchaseFlowStarter purchaseFlowStarter = new PurchaseFlowStarter(licenseManager, listener, userAccount);
                licenseManager.iabHelper.startSetup(purchaseFlowStarter);
            }
        }
    }

    StateChangeListener(MainActivity activity, AppServices store) {
        super();
        this.activity = activity;
        this.store = store;
    }
}
