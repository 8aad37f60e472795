/*
 * Click handler that DialogShowListener puts on the OK button; each click starts a new form
 * validation for the dialog it was built with.
 */
package net.evvivo.daaper.view.fragment;

import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

final class ValidateButtonListener implements View.OnClickListener {

   @NonNull
   private final ServerEntryDialogFragment fragment;

   @NonNull
   private final AlertDialog dialog;

   @Override
   public final void onClick(@Nullable final View v) {
       // Passes false, unlike the true passed when a held lock is resumed on show.
       fragment.validateServer(dialog, false);
   }

   ValidateButtonListener(@NonNull final ServerEntryDialogFragment fragment, @NonNull final AlertDialog dialog) {
       this.fragment = fragment;
       this.dialog = dialog;
   }
}
