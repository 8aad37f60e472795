/*
 * Stateless singleton given to the private form's optional external-host field; it ignores the
 * parsed object and passes only the string argument on.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.validation.FieldBinder;
import net.evvivo.lib.config.Setting;

/**
 * Binds the private external-host field; it writes entry.path by way of setExtHost.
 */
final class ExtHostSetter implements FieldBinder {

    /**
     * One shared instance; the private constructor keeps it the only one.
     */
    static final FieldBinder INSTANCE = new ExtHostSetter();

    private ExtHostSetter() {}

    @Override
    public final void bind(@NonNull final Setting v, @Nullable final Object dummy, @NonNull final String host) {
        ServerEntryDialogFragment.setExtHost((ServerState) v, host);
    }
}
