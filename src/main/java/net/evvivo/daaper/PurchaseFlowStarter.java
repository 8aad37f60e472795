/*
 * Runs once IabHelper setup finishes for a purchase and launches the Play billing buy flow for the
 * license SKU as an in-app item. It asks the bound billing service for a buy intent that carries
 * the payload and records the request code and listener on the helper. It then starts the intent
 * sender from the manager's activity with request code 3. Every failure after the async flag is
 * set clears it and reports an IabResult with a null purchase to the listener.
 */
package net.evvivo.daaper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.android.IAB.util.IabResult;

final class PurchaseFlowStarter implements IabHelper.OnIabSetupFinishedListener {
    private final LicenseManager manager;
    private final int requestCode;
    private final IabHelper.OnIabPurchaseFinishedListener listener;
    /**
     * Passed to getBuyIntent as the developer payload; StateChangeListener supplies the MD5
     * account name.
     */
    private final String payload;

    @Override
    public final void onSetupFinished(IabResult result) {
        LicenseManager licenseManager = this.manager;
        int code = this.requestCode;
        IabHelper.OnIabPurchaseFinishedListener resultListener = this.listener;
        String payload = this.payload;
        // When setup fails, the listener receives the failing result directly, and the manager
        // disposes the helper and clears running.
        if (!result.isSuccess()) {
            resultListener.onPurchaseFinished(result, null);
            licenseManager.dispose();
        } else {
            IabHelper helper = licenseManager.iabHelper;
            Activity activity = licenseManager.activity;
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            // Marks an async operation as under way; each failure path below calls flagEndAsync to
            // undo it.
            helper.flagStartAsync("launchPurchaseFlow");

            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                IabResult result0 = new IabResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                if (resultListener != null) {
                    resultListener.onPurchaseFinished(result0, null);
                }
                return;
            }

            try {
                new StringBuilder("Constructing buy intent for ").append("diapente_product_license").append(", item type: ").append("inapp");
                // Uses billing API version 3. The reply bundle holds a response code and, on
                // success, the pending buy intent.
                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), "diapente_product_license", "inapp", payload);
                int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
                // Any non-zero code means there is no buy intent, and the listener gets that code.
                if (response != 0) {
                    new StringBuilder("Unable to buy item, Error response: ").append(IabHelper.getResponseDesc(response));
                    helper.flagEndAsync();
                    IabResult result1 = new IabResult(response, "Unable to buy item");
                    if (resultListener != null) {
                        resultListener.onPurchaseFinished(result1, null);
                    }
                    return;
                }

                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                new StringBuilder("Launching buy intent for ").append("diapente_product_license").append(". Request code: ").append(code);
                // Set before launching, so the helper holds the request code, listener and item
                // type while the buy screen is open.
                helper.requestCode = code;
                helper.purchaseListener = resultListener;
                helper.purchasingItemType = "inapp";
                // Launched with an empty fill-in intent and zero flags; the outcome returns to the
                // activity's result callback with the same request code.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), code, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                helper.flagEndAsync();
                // -1004 here and -1001 below are the helper's own codes for a failed send and a
                // failed remote call.
                IabResult result2 = new IabResult(-1004, "Failed to send intent.");
                if (resultListener != null) {
                    resultListener.onPurchaseFinished(result2, null);
                }
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
                helper.flagEndAsync();
                IabResult result3 = new IabResult(-1001, "Remote exception while starting purchase flow");
                if (resultListener != null) {
                    resultListener.onPurchaseFinished(result3, null);
                }
            }
        }
    }

    PurchaseFlowStarter(LicenseManager manager, IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
        this.manager = manager;
        // The request code is fixed at 3 for every purchase flow.
        this.requestCode = 3;
        this.listener = listener;
        this.payload = payload;
    }
}
