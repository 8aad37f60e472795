package net.evvivo.daaper.settings;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.evvivo.lib.util.DialogUtils;

/**
 * Asks for confirmation before toggling the hide-menu checkbox.
 */
final class HideMenuClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;
    private final CheckBoxPreference checkBox;

    @Override
public final boolean onPreferenceClick(final Preference preference) {
        SettingsActivity owner = activity;
        CheckBoxPreference target = checkBox;
        // The click has already toggled the checkbox; cancelling the dialog toggles it back.
        DialogUtils.showConfirmDialog(owner, "Hide Menu", null, () -> SettingsActivity.toggleCheckBox(target));
        // Returning false leaves the default click handling to run as well.
        return false;
    }

    HideMenuClickListener(final SettingsActivity activity, final CheckBoxPreference checkBox) {
        this.activity = activity; this.checkBox = checkBox;
    }
}
