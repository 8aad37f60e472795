package net.evvivo.lib.android.validation;

/**
 * Takes the text as it is, the empty text included.
 */
public final class StringParser implements Field.Parser<String> {
    @Override
    public String parse(String text) {
        // Never null for non-null text, so BasicField treats empty text as a value.
        return text;
    }
}
