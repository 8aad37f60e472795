/*
 * Runs after purchase verification and logs a verified-purchase event only when the product ended
 * owned and debug mode is off.
 */
package net.evvivo.daaper;

import net.evvivo.lib.util.DialogUtils;

final class VerifiedLogger implements Runnable {
    private final LicenseManager manager;

    @Override
    public final void run() {
        if (manager.owned && !manager.debugMode) {
            new DialogUtils.EventBuilder("in_app_purchase_verified").log();
        }
    }

    VerifiedLogger(LicenseManager manager) {
        super();
        this.manager = manager;
    }
}
