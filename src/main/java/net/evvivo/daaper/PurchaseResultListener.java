/*
 * Handles the outcome of the buy flow. A failure or a missing purchase ends not owned and disposes
 * the helper. A success goes to the server for verification, with the purchase's developerPayload
 * as the account key. Outside debug mode each outcome is logged as an "in_app_purchase" event.
 */
package net.evvivo.daaper;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.android.IAB.util.IabResult;
import net.evvivo.android.IAB.util.Purchase;
import net.evvivo.lib.util.DialogUtils;

final class PurchaseResultListener implements IabHelper.OnIabPurchaseFinishedListener {
    private final LicenseManager manager;

    @Override
    public final void onPurchaseFinished(IabResult result, Purchase purchase) {
        LicenseManager licenseManager = manager;
        if (!result.isSuccess() || purchase == null) {
            licenseManager.setProductOwned(false);
            if (!licenseManager.debugMode) {
                new DialogUtils.EventBuilder("in_app_purchase")
                        .putParam("result", false)
                        .log();
            }
            licenseManager.dispose();
        } else {
            DaaperApplication application = (DaaperApplication) licenseManager.activity.getApplication();
            // The success event is logged as soon as verification starts, before the server
            // answers; VerifiedLogger logs the confirmed case afterwards.
            licenseManager.verifyPurchase(purchase.developerPayload, application, new VerifiedLogger(licenseManager));
            if (!licenseManager.debugMode) {
                new DialogUtils.EventBuilder("in_app_purchase")
                        .putParam("result", true)
                        .log();
            }
        }
    }

    PurchaseResultListener(LicenseManager manager) {
        super();
        this.manager = manager;
    }
}
