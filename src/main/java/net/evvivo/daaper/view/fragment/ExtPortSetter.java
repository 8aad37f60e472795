/*
 * Stateless singleton binder that stores the parsed external port, a Long from the long field, in
 * the ServerState's entry.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.validation.FieldBinder;
import net.evvivo.lib.config.Setting;

final class ExtPortSetter implements FieldBinder {

    static final FieldBinder INSTANCE = new ExtPortSetter();

    private ExtPortSetter() {}

    @Override
    public final void bind(@NonNull final Setting v, @Nullable final Object port, final String dummy) {
        // setExtPort narrows the value to int; the string argument is unused.
        ServerEntryDialogFragment.setExtPort((ServerState) v, (Long) port);
    }
}
