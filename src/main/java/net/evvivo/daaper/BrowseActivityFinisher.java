/*
 * Runnable that releases the browse activity's discovery and then finishes that activity, always
 * in that order.
 */
package net.evvivo.daaper;

final class BrowseActivityFinisher implements Runnable {
    
    private final DaapServerBrowseActivity browseActivity;

    @Override
    public final void run() {
        browseActivity.releaseDiscovery();
        browseActivity.finish();
        
    }

    BrowseActivityFinisher(DaapServerBrowseActivity browseActivity) {
        this.browseActivity = browseActivity;
    }
}
