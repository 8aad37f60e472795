/*
 * Stateless binder that stores a `Long` value as the internal port of a `ServerState`.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.lib.config.Setting;
import net.evvivo.lib.android.validation.FieldBinder;

final class InternalPortSetter
implements FieldBinder {

    private InternalPortSetter() {
        super();
    }

    static final FieldBinder INSTANCE = new InternalPortSetter();

    /**
     * Throws `ClassCastException` if `setting` is not a `ServerState` or `value` is not a `Long`.
     */
    @Override
    public final void bind(Setting setting, Object value, String propName) {
        ServerEntryDialogFragment.setInternalPort((ServerEntryDialogFragment.ServerState) setting,
                (Long) value);
    }

}
