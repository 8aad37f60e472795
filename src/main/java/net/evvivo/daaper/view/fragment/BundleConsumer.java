/*
 * Contract for objects that restore their state from a saved `Bundle`.
 */
package net.evvivo.daaper.view.fragment;

import android.os.Bundle;

public interface BundleConsumer {

    void onRestore(Bundle bundle);

}
