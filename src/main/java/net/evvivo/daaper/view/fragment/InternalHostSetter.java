package net.evvivo.daaper.view.fragment;

import java.net.InetAddress;

import net.evvivo.lib.config.Setting;
import net.evvivo.lib.android.validation.FieldBinder;

/**
 * Stateless binder that stores an InetAddress value as the internal host of a ServerState.
 */
final class InternalHostSetter
implements FieldBinder {

    private InternalHostSetter() {
        super();
    }

    /**
     * One shared instance serves every field because the binder holds no state.
     */
    static final FieldBinder INSTANCE = new InternalHostSetter();

    @Override
    public final void bind(Setting t, Object value, String propName) {
        // The setting must be a ServerState and the value an InetAddress, or the casts throw.
        ServerEntryDialogFragment.ServerState state = (ServerEntryDialogFragment.ServerState) t;
        // propName is ignored: this binder always writes the internal host, whatever property it
        // is bound to.
        ServerEntryDialogFragment.setInternalHost(state, (InetAddress) value);
    }

}
