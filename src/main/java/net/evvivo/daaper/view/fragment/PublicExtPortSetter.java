/*
 * Binder for the public layout's required port field, storing the parsed Long in entry.dbVersion
 * through setPublicPort.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.validation.FieldBinder;
import net.evvivo.lib.config.Setting;

final class PublicExtPortSetter implements FieldBinder {

    /**
     * One shared, stateless instance; the private constructor blocks any other.
     */
    static final FieldBinder INSTANCE = new PublicExtPortSetter();

    private PublicExtPortSetter() {}

    @Override
    public final void bind(@NonNull final Setting v, @Nullable final Object port, final String dummy) {
        ServerEntryDialogFragment.setPublicPort((ServerState) v, (Long) port);
    }
}
