package net.evvivo.lib.android.validation;

import net.evvivo.lib.config.Setting;

/**
 * One form field: parse takes the entered text, validate applies the field's rules to the parsed
 * value and bind writes it into the setting being edited.
 */
public interface Field {
    /**
     * False when the text is empty although required (with an error) or cannot be parsed.
     */
    boolean parse(String text);

    /**
     * False, with an error, when the parsed value breaks a rule.
     */
    boolean validate();

    /**
     * Writes the parsed value into target.
     */
    void bind(Setting target);

    /**
     * True when the last parse or validate left an error message.
     */
    boolean hasError();

    String getError();

    boolean isRequired();

    String getFieldName();

    /**
     * The text last given to parse.
     */
    String getValue();

    /**
     * Turns entered text into a value.
     */
    interface Parser<T> {
        /**
         * The value the text stands for, or null when it stands for none.
         */
        T parse(String text);
    }

    /**
     * One check on a parsed value.
     */
    interface Rule<T> {
        /**
         * The error message for a value that breaks the rule, or null when it passes.
         */
        String check(String fieldName, T value);
    }
}
