/*
 * Stateless singleton binder that writes the parsed password string into the entry's libraryName
 * field through setPassword.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.validation.FieldBinder;
import net.evvivo.lib.config.Setting;

final class PasswordSetter implements FieldBinder {

    static final FieldBinder INSTANCE = new PasswordSetter();

    private PasswordSetter() {}

    @Override
    public final void bind(@NonNull final Setting v, @Nullable final Object password, final String dummy) {
        // The object is the StringParser result; a value of any other type would fail this cast.
        ServerEntryDialogFragment.setPassword((ServerState) v, (String) password);
    }
}
