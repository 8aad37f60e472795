/*
 * Click listener that passes the checkbox and preferences it was built with to
 * MainActivity.setNewFeatureDismissed. The clicked view is not used, so the listener may sit on a
 * different view than the checkbox.
 */
package net.evvivo.daaper;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckedTextView;

final class PreferenceToggleListener implements View.OnClickListener
{
    private final CheckedTextView checkbox;
    private final SharedPreferences prefs;

    PreferenceToggleListener(CheckedTextView checkbox, SharedPreferences prefs)
    {
        this.checkbox = checkbox;
        this.prefs = prefs;
    }

    @Override
    public final void onClick(View view)
    {
        MainActivity.setNewFeatureDismissed(checkbox, prefs);
    }
}
