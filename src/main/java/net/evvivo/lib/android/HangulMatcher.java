package net.evvivo.lib.android;

/**
 * Tells names that begin with a Hangul syllable, whose index initial is the syllable's first
 * consonant.
 */
public final class HangulMatcher {

    private HangulMatcher() {
    }

    public static boolean matches(String text) {
        // Only the first char counts; null or empty text never matches.
        return text != null && text.length() > 0
                && Character.UnicodeBlock.of(text.charAt(0)) == Character.UnicodeBlock.HANGUL_SYLLABLES;
    }
}
