/*
 * Binder used only by the public layout's required host field; like ExtHostSetter it ends in
 * entry.path, through setPublicHost.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.validation.FieldBinder;
import net.evvivo.lib.config.Setting;

final class PublicExtHostSetter implements FieldBinder {

    static final FieldBinder INSTANCE = new PublicExtHostSetter();

    private PublicExtHostSetter() {}

    @Override
    public final void bind(@NonNull final Setting v, @Nullable final Object dummy, @NonNull final String host) {
        // Only the string argument is read; the parsed object is ignored.
        ServerEntryDialogFragment.setPublicHost((ServerState) v, host);
    }
}
