package net.evvivo.daaper.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Edits the names of the smart playlists that a library sync leaves out, one name per line. The
 * names are stored as a JSON array of strings.
 */
public class SmartplaylistExclusionDialogPreference extends DialogPreference {

    /**
     * These apply only while nothing is stored; once saved, even an empty list replaces them.
     */
    private static final String[] DEFAULT_EXCLUSIONS = { "Music", "Movies", "TV Shows", "Podcasts",
            "Audiobooks", "Purchased", "Recently Added", "Recently Played", "Top 25 Most Played",
            "My Top Rated" };

    private EditText editor;

    public SmartplaylistExclusionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The exclusions that apply while none are stored.
     */
    public static JSONArray getDefaultExclusions() {
        JSONArray exclusions = new JSONArray();
        for (String name : DEFAULT_EXCLUSIONS) {
            exclusions.put(name);
        }
        return exclusions;
    }

    @Override
    protected View onCreateDialogView() {
        JSONArray exclusions;
        // The null default tells "never stored" apart from a stored empty array, and only the
        // first shows the defaults.
        String stored = getPersistedString(null);
        if (stored == null) {
            exclusions = getDefaultExclusions();
        } else {
            // A stored value that is not a JSON array stands for no exclusions, as in the sync.
            try {
                exclusions = new JSONArray(stored);
            } catch (JSONException e) {
                exclusions = new JSONArray();
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < exclusions.length(); i++) {
            // Each name ends with a newline; the split on close drops the trailing empty line.
            text.append(exclusions.optString(i)).append('\n');
        }
        editor = new EditText(getContext());
        editor.setText(text);
        return editor;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A cancelled dialog leaves the stored value as it was.
        if (positiveResult) {
            JSONArray exclusions = new JSONArray();
            // Lines are trimmed and blank ones dropped, so a cleared editor stores an empty array,
            // not the defaults. Duplicate names are kept as entered.
            for (String line : editor.getText().toString().split("\n")) {
                String name = line.trim();
                if (name.length() != 0) {
                    exclusions.put(name);
                }
            }
            persistString(exclusions.toString());
        }
    }
}
