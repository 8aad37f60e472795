/*
 * Runs after IabHelper setup for a license check. On setup failure it settles ownership at once
 * and runs the completion callback. On success it queries the inventory for the license SKU on a
 * new thread, and InventoryListener, given the same manager, code, sku and callback, finishes the
 * check.
 */
package net.evvivo.daaper;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.android.IAB.util.IabHelper;
import net.evvivo.android.IAB.util.IabResult;
import net.evvivo.android.IAB.util.QueryInventoryRunnable;
import net.evvivo.lib.android.AppUtils;

final class InventoryChecker implements IabHelper.OnIabSetupFinishedListener {
    private final LicenseManager manager;
    private final Runnable onDone;
    private final String sku;
    private final int requestCode;

    @Override
    public final void onSetupFinished(IabResult result) {
        LicenseManager licenseManager = manager;
        Runnable done = onDone;
        String productSku = sku;
        int code = requestCode;

        if (!result.isSuccess()) {
            // below API 11, a response of 3 counts as owned
            if (AppUtils.isApiLevelAtLeast(11) || result.responseCode != 3) {
                licenseManager.setProductOwned(false);
            } else {
                licenseManager.setProductOwned(true);
            }
            if (done != null) {
                done.run();
            }
        } else {

            List<String> skuList = new ArrayList<String>();
            skuList.add("diapente_product_license");

            IabHelper helper = licenseManager.iabHelper;
            // The argument order differs from this class's constructor: code comes before sku.
            InventoryListener inventoryListener = new InventoryListener(licenseManager, code, productSku, done);
            // Built on the calling thread so it binds to that thread's Looper; it goes with the
            // listener into the worker runnable.
            Handler handler = new Handler();

            // These checks and the async flag run before the thread starts, so a disposed or
            // unready helper fails here rather than on the worker.
            helper.checkNotDisposed();
            helper.checkSetupDone("queryInventory");
            helper.flagStartAsync("refresh inventory");
            new Thread(new QueryInventoryRunnable(helper, skuList, inventoryListener, handler)).start();
        }
    }

    InventoryChecker(LicenseManager manager, Runnable onDone, String sku, int requestCode) {
        super();
        this.manager = manager;
        this.onDone = onDone;
        this.sku = sku;
        this.requestCode = requestCode;
    }
}
