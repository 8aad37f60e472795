package net.evvivo.lib.android.validation;

import net.evvivo.lib.config.Setting;

/**
 * Writes a field's parsed value, or the text it was parsed from, into a setting.
 */
public interface FieldBinder {
    /**
     * value is the parsed value, never null when called from BasicField; text is the text last
     * given to parse.
     */
    void bind(Setting target, Object value, String text);
}
