package net.evvivo.daaper.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Result receiver of the ordered language details broadcast; it hands the recognizer's supported
 * languages to the callback.
 */
final class LanguageDetailsReceiver extends BroadcastReceiver {
    private final LanguageListCallback callback;

    /**
     * The callback must accept a null list as well as a filled one.
     */
    LanguageDetailsReceiver(final LanguageListCallback callback) {
        this.callback = callback;
    }

    /**
     * getResultExtras(true) gives an empty bundle when no extras came back, so the lookup still
     * runs and yields null.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The recognizer adds its languages to the result extras; with no recognizer the list is
        // null.
        callback.onLanguagesReceived(getResultExtras(true)
                .getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES));
    }
}
