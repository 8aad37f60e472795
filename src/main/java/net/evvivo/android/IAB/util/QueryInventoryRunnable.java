/*
 * Runs an inventory query on the thread that calls run() and hands the outcome to a listener
 * through a Handler. The query always asks for details, since the constructor fixes queryDetails
 * to true. A thrown IabException replaces the default success result with its own result and
 * leaves the inventory null. The listener is skipped when the helper is disposed or no listener
 * was given.
 */
package net.evvivo.android.IAB.util;

import android.os.Handler;

import java.util.List;

public final class QueryInventoryRunnable implements Runnable {
    private final IabHelper helper;
    private final boolean queryDetails;
    private final List moreSkus;
    private final IabHelper.QueryInventoryFinishedListener listener;
    private final Handler handler;

    public QueryInventoryRunnable(IabHelper helper, List moreSkus, IabHelper.QueryInventoryFinishedListener listener, Handler handler) {
        this.helper = helper;
        this.queryDetails = true;
        this.moreSkus = moreSkus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void run() {
        IabHelper helper = this.helper;
        boolean queryDetails = this.queryDetails;
        List moreSkus = this.moreSkus;
        IabHelper.QueryInventoryFinishedListener listener = this.listener;
        Handler handler = this.handler;
        // Stays the success result unless the query throws.
        IabResult result = new IabResult(0, "Inventory refresh successful.");
        Inventory inventory = null;
        try {
            inventory = helper.queryInventory(queryDetails, moreSkus);
        } catch (IabException ex) {
            result = ex.mResult;
        }
        // Reached on both the success and failure paths, before anything is posted.
        helper.flagEndAsync();
        if (!helper.disposed && listener != null) {
            // the lambda needs effectively final copies
            final IabResult finalResult = result;
            final Inventory finalInventory = inventory;
            handler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInventory));
        }
    }
}
