/*
 * Base activity that reports each lifecycle callback as an integer code (10 create through 90
 * destroy, with 40 for both restore overloads) to an ActivityTracker, and adds voice input. The
 * tracker is built in onCreate over the EventTracker of a subclass-supplied CacheProvider.
 * startVoiceRecognition chooses a recognizer language tag, from preferences when the user has
 * overridden the system choice and otherwise from the configuration locale. It then starts the
 * platform speech recognizer for a result with request code 7. hideKeyboard hides the soft
 * keyboard for a view.
 */
package net.evvivo.android.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;

public abstract class VoiceActivity extends AppCompatActivity implements
        ActivityLifeCycleNotifier {

    @Override
    public final String getIdentifier() {
        // tracker is null until onCreate, so this method and the callbacks below need onCreate to
        // have run.
        return tracker.identifier;
    }

    protected final String simpleName = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // createProvider runs before super.onCreate, and the tracker is keyed by the simple class
        // name and this instance's hash code.
        this.provider = createProvider(simpleName);
        tracker = new ActivityTracker(simpleName, hashCode(), provider.getCache());
        super.onCreate(savedInstanceState);
        tracker.trackEvent(10);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        tracker.trackEvent(20);
    }

    @Override
    public void onStart() {
        super.onStart();
        tracker.trackEvent(30);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tracker.trackEvent(40);
    }

    @Override
    public void onRestoreInstanceState(
            Bundle savedInstanceState,
            PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        tracker.trackEvent(40);
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.trackEvent(50);
    }

    @Override
    public void onPause() {
        super.onPause();
        tracker.trackEvent(60);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        tracker.trackEvent(70);
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.trackEvent(80);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tracker.trackEvent(90);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recognizer results come back here under request code 7 and are only handed on to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        // The guard matches @TargetApi and skips the super call on older platforms that lack
        // the method.
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            super.onTrimMemory(level);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    protected final void hideKeyboard(View v) {
        // A null view does nothing.
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides only when the input method is serving this view; flags 0 asks for no extra
            // hide conditions.
            if (imm.isActive(v)) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public void startVoiceRecognition() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        final String override = "override_system_voice_preference";
        // With nothing stored, the flag is false, so the configuration locale is used.
        boolean userHasOverridden = preferences.getBoolean(override, false);
        String language = "en-US";
        if (userHasOverridden) {
            final String param = "voice_recognizer_language";
            // en-US is the fallback when the override flag is set but no language string is
            // stored.
            language = preferences.getString(param, language);
        } else {
            final Resources resources = getResources();
            final Locale locale = resources.getConfiguration().locale;
            String variant = locale.getVariant();
            boolean nullOrEmpty = (variant == null) || (variant.length() == 0);
            // With no variant, en/US gives "en-US"; with a variant, it follows the country,
            // giving language-country-variant.
            if (nullOrEmpty) {
                language = Strings.format("%s-%s", locale.getLanguage(), locale.getCountry());
            } else {
                language = Strings.format("%s-%s-%s", locale.getLanguage(), locale.getCountry(), variant);
            }
        }

        // The web-search language model is requested, and the chosen tag is set as both the
        // recognition language and the language preference.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Asks for at most 5 candidate transcriptions.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Start the Voice recognizer activity for the result.
        startActivityForResult(intent, 7);
    }

    /**
     * Called once from onCreate with the simple class name; the returned provider's cache receives
     * every event.
     */
    protected abstract CacheProvider createProvider(String simpleName);

    /**
     * Set in onCreate and visible to subclasses; null before that.
     */
    protected CacheProvider provider;

    private ActivityTracker tracker;
}
