/*
 * Forwards every change of the external-storage checkbox to
 * SettingsActivity.confirmMoveToRemovable, along with the context and checkbox stored at
 * construction.
 */
package net.evvivo.daaper.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class ExternalStorageChangeListener implements Preference.OnPreferenceChangeListener {
    private final Context context;
    private final CheckBoxPreference checkBox;

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The preference argument is not used; the stored checkbox is passed on. The returned
        // value decides whether the new state is saved.
        return SettingsActivity.confirmMoveToRemovable(context, checkBox, newValue);
    }

    ExternalStorageChangeListener(final Context context, final CheckBoxPreference checkBox) {
        this.context = context; this.checkBox = checkBox;
    }
}
