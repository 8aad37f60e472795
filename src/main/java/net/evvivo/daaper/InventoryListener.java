/*
 * Decides ownership after an inventory query and finishes the license check. A successful query
 * with a purchase state of 0 marks the product owned. Owned accounts are then either verified with
 * the server (code 1) or accepted directly. Not-owned accounts with code 3 and Play services send
 * a "revoke" request, save the signed answer as the authorization file and take it as final; every
 * other case ends not owned. The sku field holds the account that LicenseManager.checkAccess
 * passed down.
 */
package net.evvivo.daaper;

import java.io.File;
import java.io.IOException;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.android.IAB.util.IabResult;
import net.evvivo.android.IAB.util.Inventory;
import net.evvivo.android.IAB.util.Purchase;
import net.evvivo.daaper.auth.AuthorizationTask;
import net.evvivo.daaper.auth.ToastErrorListener;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.FileCache;

import org.json.JSONObject;

final class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
    final LicenseManager manager;
    final int requestCode;
    final String sku;
    final Runnable onDone;

    InventoryListener(LicenseManager manager, int requestCode, String sku, Runnable onDone) {
        this.manager = manager;
        this.requestCode = requestCode;
        this.sku = sku;
        this.onDone = onDone;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isSuccess()) {
            // If the query fails or the license is absent, manager.owned keeps whatever value it
            // had before.
            if (inventory.purchaseMap.containsKey("diapente_product_license")) {
                Purchase purchase = inventory.purchaseMap.get("diapente_product_license");
                String tag = LicenseManager.TAG;
                Strings.format("purchase state %d", purchase.purchaseState);
                manager.owned = (purchase.purchaseState == 0);
            }
        }

        DaaperApplication application = (DaaperApplication) manager.activity.getApplication();
        if (manager.owned) {
            // Code 1 hands the decision to verifyPurchase, which disposes the helper and runs
            // onDone itself.
            if (requestCode == 1) {
                manager.verifyPurchase(Strings.md5Name(sku, null), application, onDone);
            } else {
                manager.setProductOwned(true);
                manager.dispose();
                if (onDone != null) {
                    onDone.run();
                }
            }
        } else {
            // Example: checkAccess passes code 1 for an account with no purchase; that lands here
            // because the code is not 3, ends not owned and returns before onDone runs.
            if (!application.playServicesAvailable || requestCode != 3) {
                manager.setProductOwned(false);
                manager.dispose();
                return;
            }

            new AuthorizationTask(application, application.httpContext,
                    new ToastErrorListener(manager.activity) {
                        @Override
                        public final void onStart() { }

                        @Override
                        public final void onSuccess(JSONObject response) {
                            // The helper is disposed before the file write, so it is released even
                            // if writing fails; an IOException skips onDone.
                            manager.dispose();
                            try {
                                File dir = LicenseManager.getAuthDir(manager.activity);
                                File file = new File(dir, "authorization");
                                FileCache.writeJson(file, response);
                                int purchaseType = manager.parsePurchaseType(response);
                                // Only a verified response of type 3 leaves the product owned.
                                manager.setProductOwned(purchaseType == 3);
                                if (onDone != null) {
                                    onDone.run();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public final void onError(int errorCode) {
                            // The base listener reports the error, then the check ends not owned.
                            super.onError(errorCode);
                            manager.dispose();
                            manager.setProductOwned(false);
                            if (onDone != null) {
                                onDone.run();
                            }
                        }
                    }, Strings.md5Name(sku, null), application.getBestAlgorithm(), "revoke")
                    .execute((Void) null);
        }
    }
}
