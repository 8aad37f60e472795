/*
 * Click handler that deletes the stored external address and then has the dialog fragment load it
 * again into the given input and progress bar.
 */
package net.evvivo.daaper.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

final class ClearAddressClickListener
implements View.OnClickListener {

    private final ServerEntryDialogFragment fragment;
    private final EditText addressInput;
    private final ProgressBar progressBar;

    ClearAddressClickListener(ServerEntryDialogFragment fragment,
            EditText addressInput, ProgressBar progressBar) {
        super();
        this.fragment = fragment;
        this.addressInput = addressInput;
        this.progressBar = progressBar;
    }

    /**
     * The key is removed from the private `extAddress` preferences file with `commit`, which
     * writes synchronously, so the reload that follows runs after the removal.
     */
    @Override
    public final void onClick(View v) {
        final SharedPreferences.Editor editor = this.fragment.getActivity()
                .getSharedPreferences("extAddress", Context.MODE_PRIVATE).edit();
        editor.remove("extAddress");
        editor.commit();
        this.fragment.loadExternalAddress(this.addressInput, this.progressBar);
    }

}
