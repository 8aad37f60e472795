/*
 * Wraps the Play Store's in-app billing service for one app. startSetup binds to the service, and
 * its connection callback resolves the binder, checks in-app and subscription support and sets
 * setupDone. Only after that may queryInventory and handleActivityResult run; checkNotDisposed and
 * checkSetupDone make them throw otherwise. queryInventory synchronously fills an Inventory with
 * owned items and, on request, their details, keeping only purchases that verify accepts. A
 * purchase flow is tracked through the public requestCode, purchasingItemType and purchaseListener
 * fields, plus the async flag that flagStartAsync sets and handleActivityResult clears. Outcomes
 * travel as IabResult codes: the service's own codes or the helper's negative ones such as -1001,
 * which getResponseDesc names.
 */
package net.evvivo.android.IAB.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3): binds to it, reads the
 * purchased items and keeps the state of the one purchase flow that may run at a time. Purchases
 * count only when their signature verifies with the key given to the constructor.
 */
public final class IabHelper {
    /**
     * The log tag is the simple class name, "IabHelper".
     */
    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * The application context, so the helper keeps no reference to the activity it was built with;
     * it supplies the package name and does the binding.
     */
    public Context context;
    private final String signatureBase64;
    private boolean debugLogging;
    /**
     * Becomes true only in onServiceConnected, once the in-app check answers 0. From then on
     * startSetup throws; until then checkSetupDone throws.
     */
    public boolean setupDone;
    /**
     * Once true, every method that calls checkNotDisposed throws, and a service connection
     * arriving later is ignored.
     */
    public boolean disposed;
    /**
     * Evaluated only after in-app support answered 0, and true only when the subscription check
     * also answered 0.
     */
    public boolean subscriptionsSupported;
    /**
     * Together with asyncOperation, guards the single async operation allowed at a time;
     * asyncOperation names it for the error message and is "" while idle.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * Null until the service connects and again after it disconnects; queryInventory calls it
     * without a null check and relies on setupDone instead.
     */
    public IInAppBillingService service;
    public ServiceConnection serviceConnection;
    /**
     * Request code of the running purchase flow; handleActivityResult ignores results that carry
     * any other code. It is 0 until assigned.
     */
    public int requestCode;
    /**
     * Item type given to the Purchase built from a successful result.
     */
    public String purchasingItemType;
    /**
     * Told the outcome of every result whose code matches requestCode.
     */
    public OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Activity activity, String base64PublicKey) {
        this.context = activity.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging() {
        debugLogging = true;
    }

    /**
     * The listener hears 0 once the service supports in-app items, 3 when no billing service can
     * be bound, or the service's own response code.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A disposed helper, or a second setup, throws before any binding happens.
        checkNotDisposed();
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after disposal is dropped without touching the fields
                // or calling the listener.
                if (disposed) {
                    return;
                }
                // asInterface gives null for a binder from another process, and that null is
                // reported below as code 3.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(3, "Billing service unavailable on device.");
                } else {
                    try {
                        String packageName = context.getPackageName();
                        // 3 is the billing API version; every service call in the helper passes
                        // it.
                        int response = service.isBillingSupported(3, packageName, "inapp");
                        if (response == 0) {
                            // This check runs only after in-app support answered 0. A non-zero
                            // answer leaves subscriptionsSupported false but still completes
                            // setup.
                            subscriptionsSupported = service.isBillingSupported(3, packageName, "subs") == 0;
                            setupDone = true;
                        }
                        // The listener sees the service's raw code, and setupDone stays false for
                        // any non-zero code.
                        result = new IabResult(response, response == 0 ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        // -1001 marks a remote failure in either support check. setupDone stays
                        // false even when the first check already answered 0, because it is set
                        // only after the second check.
                        result = new IabResult(-1001, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup finished: " + result);
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service matched the intent, and the listener then
        // hears 3 at once. When it returns true, the listener is called later from
        // onServiceConnected.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Blocks on the service, so it runs off the main thread. The owned items come first; with
     * querySkuDetails the details of those and of moreSkus follow.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Both checks throw IllegalStateException, not IabException.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        try {
            Inventory inventory = new Inventory();
            String packageName = context.getPackageName();
            // A null continuation token asks for the first page only; no further pages are
            // requested.
            Bundle owned = service.getPurchases(3, packageName, "inapp", null);
            int response = getResponseCodeFromBundle(owned);
            if (response != 0) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            // The two lists run in parallel: the signature at index i belongs to the purchase data
            // at index i.
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; data != null && i < data.size(); i++) {
                // An item that fails verification is left out of the inventory and only logged.
                if (verify(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase("inapp", data.get(i));
                    // Keyed by sku, so a later entry with the same sku replaces an earlier one.
                    inventory.purchaseMap.put(purchase.sku, purchase);
                } else {
                    logDebug("Purchase signature verification failed: " + data.get(i));
                }
            }

            if (querySkuDetails) {
                // Owned skus come first, then each entry of moreSkus not already present. For
                // example, owned [a] with moreSkus [a, b] gives [a, b].
                ArrayList<String> skus = new ArrayList<String>(inventory.purchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                // With nothing to ask for, the details call is skipped and the inventory holds
                // purchases only.
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
                    response = getResponseCodeFromBundle(details);
                    if (response != 0) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                    }
                    ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                    for (int i = 0; detailsList != null && i < detailsList.size(); i++) {
                        SkuDetails skuDetails = new SkuDetails("inapp", detailsList.get(i));
                        // Keyed by product id; a repeated id keeps the last details.
                        inventory.skuMap.put(skuDetails.productId, skuDetails);
                    }
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // A RemoteException maps to -1001 and a JSONException to -1002, each wrapped in an
            // IabException that keeps the cause.
            throw new IabException(-1001, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * Ends the purchase flow started with requestCode and tells purchaseListener. Returns false
     * for any other request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Foreign request codes return before the disposal and setup checks, so a caller can pass
        // every activity result through here.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Frees the async slot before the outcome is known, so a new flow may start from within
        // the listener.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing intent counts as -1002; extras without RESPONSE_CODE count as 0.
        int response = data != null ? getResponseCodeFromBundle(data.getExtras()) : -1002;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
        // Success needs all four of RESULT_OK, code 0, purchase data and a verified signature;
        // only then is a Purchase built.
        if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null && verify(purchaseData, signature)) {
            try {
                purchase = new Purchase(purchasingItemType, purchaseData);
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK && response == 0) {
            result = new IabResult(-1003, "Signature verification failed for the purchase.");
        } else if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED && response != 0) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else {
            result = new IabResult(-1006, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        // Returns true whenever the request code matched, whatever the outcome.
        return true;
    }

    /**
     * A key that is not valid Base64 X.509 counts as a failed verification.
     */
    private boolean verify(String purchaseData, String signature) {
        try {
            return Security.verifyPurchase(signatureBase64, purchaseData, signature);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws while another operation holds the slot, naming both; otherwise it records the new
     * operation.
     */
    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    /**
     * Never fails, even when nothing was running.
     */
    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * A missing code means OK; the service sends it as an Integer, some versions as a Long.
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle reads like a missing code, so it counts as 0.
        Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long is narrowed to int; for example 7L gives 7.
            return (int) ((Long) code).longValue();
        }
        // Any other type throws a RuntimeException, which the callers here let propagate.
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Positive codes are the service's and negative ones the helper's. An unknown code reads as
     * the number followed by ":Unknown", so 42 gives "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case -1001: return "Remote exception";
            case -1002: return "Bad response received";
            case -1003: return "Purchase signature verification failed";
            case -1004: return "Send intent failed";
            case -1005: return "User cancelled";
            case -1006: return "Unknown purchase response";
            case -1009: return "Subscriptions not available";
            default: return code + ":Unknown";
        }
    }

    /**
     * Writes only after enableDebugLogging has been called.
     */
    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Called once per startSetup, with code 0 only when setup completed.
     */
    public interface OnIabSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * info is null unless the result code is 0.
     */
    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
}
