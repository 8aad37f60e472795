/*
 * Builds the settings screen in one of two layouts, chosen by isSinglePane from the SDK level and
 * screen size. In the single-pane layout, onPostCreate inflates every preference resource under
 * category headers and wires the language list, the external-storage checkbox and the hide-menu
 * checkbox. In the two-pane layout, onBuildHeaders loads the headers and each nested fragment
 * inflates and wires its own section. The external-storage checkbox follows the shared
 * "mediaMountStatus" value, which a PropertyBinder relays through MediaStateHandler. That binder
 * is attached on resume and detached on pause. Lifecycle callbacks also report fixed event codes
 * to an ActivityTracker.
 */
package net.evvivo.daaper.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.Locale;

import net.evvivo.android.activity.ActivityTracker;
import net.evvivo.android.lifecycle.ActivityLifeCycleNotifier;
import net.evvivo.daaper.AccountHelper;
import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.service.CacheMigration;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.task.LockedTask;
import net.evvivo.task.PropertyBinder;

/**
 * A {@linkplain PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 * <p/>
 * See <a href="http://developer.android.com/design/patterns/settings.html">
 * Android Design: Settings</a> for design guidelines and the <a
 * href="http://developer.android.com/guide/topics/ui/settings.html">Settings
 * API Guide</a> for more information on developing a Settings UI.
 */
public class SettingsActivity extends DelegatingPreferenceActivity
                              implements ActivityLifeCycleNotifier {
    /**
     * Also used as the label passed to AccountHelper and ActivityTracker in onCreate.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        // All branches work from the string form of the new value, so a non-string value is
        // handled through its toString.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value is not among the entry values, and the
            // check below turns that into a null summary. For example, a stored value missing from
            // the list clears the summary.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            //noinspection UnnecessaryLocalVariable
            CharSequence summary = index >= 0 ? listPreference.getEntries()[index] : null;
            preference.setSummary(summary);
        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);
            } else {
                // A non-empty value is parsed as a ringtone URI. getRingtone returns null when it
                // cannot resolve that URI, which is handled just below.
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true accepts the change. Android calls this listener before the new value is
        // persisted, so the summary is updated first.
        return true;
    };
    private AccountHelper analytics;
    /**
     * Created in onPostCreate only when isSinglePane is true. With the two-pane layout it stays
     * null, which is why every use checks for null.
     */
    private PropertyBinder storageMonitor;
    /**
     * Assigned in onCreate. getIdentifier and the later lifecycle callbacks all read it.
     */
    private ActivityTracker eventTracker;

    @Override
    public final String getIdentifier() {
        return eventTracker.identifier;
    }

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        // Fragment names arrive as fully qualified class names, and only exact matches against
        // these classes are accepted. For example, a nested class arrives as
        // net.evvivo.daaper.settings.SettingsActivity$GeneralPreferenceFragment.
        return matchesClassName(GeneralPreferenceFragment.class, fragmentName)       ||
               matchesClassName(VoicePreferenceFragment.class, fragmentName)         ||
               matchesClassName(EnhancedPlaybackPreferenceFragment.class, fragmentName) ||
               matchesClassName(HDPlaybackPreferenceFragment.class, fragmentName);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AccountHelper(this, TAG);
        eventTracker = new ActivityTracker(TAG, hashCode(), AccountHelper.getModel());
        // Each lifecycle callback passes its own fixed code to trackEvent: 10 here, 30 on start,
        // 50 on resume, 60 on pause, 70 on save, 80 on stop and 90 on destroy.
        eventTracker.trackEvent(10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventTracker.trackEvent(90);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The agent session opens only when the application's releaseBuild flag is false. onStop
        // closes it under the same test, so starts and ends stay paired.
        if (!((DaaperApplication) getApplication()).releaseBuild) {
            com.flurry.android.FlurryAgent.onStartSession(this);
        }
        eventTracker.trackEvent(30);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!((DaaperApplication) getApplication()).releaseBuild) {
            com.flurry.android.FlurryAgent.onEndSession(this);
        }
        eventTracker.trackEvent(80);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with AccountHelper.stop in onPause.
        AccountHelper.start(this);
        eventTracker.trackEvent(50);
        // Only bound in the single-pane layout; the general fragment binds its own.
        if (storageMonitor != null) {
            // deliverAll runs before attach. onPause calls detach, so the binder is attached only
            // between resume and pause.
            storageMonitor.deliverAll();
            storageMonitor.attach();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AccountHelper.stop();
        eventTracker.trackEvent(60);
        if (storageMonitor != null) {
            storageMonitor.detach();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        eventTracker.trackEvent(70);
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Preferences are added here rather than in onCreate, once the activity has finished its
        // post-create setup.
        super.onPostCreate(savedInstanceState);

        // isSinglePane is true below Honeycomb or on any screen smaller than xlarge. Only then is
        // the whole preference tree built here; the two-pane layout gets its content from headers
        // and fragments.
        if (isSinglePane(this)) {
            addPreferencesFromResource(R.xml.pref_general);

            // The menu preferences are added only below Ice Cream Sandwich or on devices with a
            // hardware menu key. Elsewhere hide_menu_checkbox is absent when it is looked up
            // below.
            if (!AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) || ViewConfiguration.get(this).hasPermanentMenuKey()) {
                addPreferencesFromResource(R.xml.pref_menu);
            }

            // Each category is added to the screen before its resource is inflated, so the
            // inflated preferences are appended after their header. Swapping a pair would put
            // items under the wrong heading.
            PreferenceCategory hdHeader = new PreferenceCategory(this);
            hdHeader.setTitle(R.string.hd_playback);
            getPreferenceScreen().addPreference(hdHeader);
            addPreferencesFromResource(R.xml.pref_hd_playback);

            PreferenceCategory voiceHeader = new PreferenceCategory(this);
            voiceHeader.setTitle(R.string.pref_header_voice);
            getPreferenceScreen().addPreference(voiceHeader);
            addPreferencesFromResource(R.xml.pref_voice);

            PreferenceCategory enhancedHeader = new PreferenceCategory(this);
            enhancedHeader.setTitle(R.string.pref_header_enhanced_playback);
            getPreferenceScreen().addPreference(enhancedHeader);
            addPreferencesFromResource(R.xml.pref_enhanced_playback);

            PreferenceCategory smartHeader = new PreferenceCategory(this);
            smartHeader.setTitle(R.string.pref_header_smartplaylist);
            getPreferenceScreen().addPreference(smartHeader);
            addPreferencesFromResource(R.xml.pref_smartplaylist);
        }

        // The same test guards the wiring, because these keys exist in the activity's own screen
        // only when the resources were added above.
        if (isSinglePane(this)) {
            setupLanguagePreference(this, (ListPreference) findPreference("voice_recognizer_language"));
            CheckBoxPreference externalStorage = (CheckBoxPreference) findPreference("external_storage_checkbox");
            // This binder reads the shared app state. onResume and onPause attach and detach it.
            storageMonitor = new PropertyBinder(DaaperApplication.getAppState());
            setupExternalStorageCheckBox(this, externalStorage, storageMonitor);
            CheckBoxPreference hideMenu = (CheckBoxPreference) findPreference("hide_menu_checkbox");
            // Null when pref_menu was skipped above, so the click listener is set only when the
            // checkbox exists.
            if (hideMenu != null) {
                hideMenu.setOnPreferenceClickListener(new HideMenuClickListener(this, hideMenu));
            }
        }
    }

    /**
     * Flips the given checkbox's checked state. setChecked also persists the new value.
     */
    static final void toggleCheckBox(final CheckBoxPreference checkbox) {
        checkbox.setChecked(!checkbox.isChecked());
    }

    /**
     * Disables the checkbox up front in three cases: the music directory is unavailable, the
     * cacheFilesMover lock is set in app state, or the device is below KitKat and
     * WRITE_EXTERNAL_STORAGE is not granted. Mount and unmount actions that arrive later through
     * the binder re-enable it or clear it. The method also registers the change listener that
     * offers migration, and restarts a migration if the lock is still set.
     */
    private static void setupExternalStorageCheckBox(final Context context,
            final CheckBoxPreference checkbox, PropertyBinder storageMonitor) {
        DaaperApplication application = (DaaperApplication) context.getApplicationContext();
        if (!application.musicDirectory.isAvailable() || DaaperApplication.getAppState().getBoolean(LockedTask.lockKey("cacheFilesMover"), false)) {
            checkbox.setEnabled(false);
        } else if (!AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.KITKAT) && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            checkbox.setEnabled(false);
        }
        // Unmount both unchecks and disables the box, so external storage is never left selected
        // without media. Mount only re-enables it and leaves the checked state as it was.
        MediaStateHandler handler = new MediaStateHandler(application, action -> {
            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    checkbox.setEnabled(true);
                    break;
                case Intent.ACTION_MEDIA_UNMOUNTED:
                    checkbox.setChecked(false);
                    checkbox.setEnabled(false);
                    break;
                default:
                    break;
            }

        });
        // Values under the mediaMountStatus key go to dispatchAction. That method updates the
        // application first and then calls the listener above.
        storageMonitor.bindConsumable("mediaMountStatus", DaaperApplication.getAppState().stringType, handler::dispatchAction);

        checkbox.setOnPreferenceChangeListener(new ExternalStorageChangeListener(context, checkbox));
        // While the lock key is still set, the migration is started again for this checkbox. This
        // is the same call that confirming the dialog makes.
        if (DaaperApplication.getAppState().getBoolean(LockedTask.lockKey("cacheFilesMover"), false)) {
            new CacheMigration().startMove(context, checkbox);
        }
    }

    /**
     * Only a change to checked shows the dialog, and the migration starts only from its confirm
     * action; unchecking shows nothing. Returning true accepts the new value whatever happens in
     * the dialog.
     */
    static final boolean confirmMoveToRemovable(Context context, CheckBoxPreference checkbox, Object value) {
        new StringBuilder("setupExternalStorageCheckBox: ")
            .append(value.toString());
        // value is the checkbox's new state, which CheckBoxPreference passes as a Boolean.
        if ((Boolean) value) {
            DialogUtils.showConfirmDialog(context, "Move to Removable", "Would you like to move cached songs to Removable storage?", () -> new CacheMigration().startMove(context, checkbox), null);
        }
        return true;
    }

    /**
     * Disables the list until the ordered broadcast's result receiver fills in entries and values
     * and re-enables it. If that callback gets a null list, the preference stays disabled.
     */
    private static void setupLanguagePreference(final Context context,
                                                final ListPreference languagePreference) {
        // The callback compares against this locale and the stored value as they were read at
        // setup.
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String language = languagePreference.getValue();
        languagePreference.setEnabled(false);
        // The receiver passed here is the final receiver of the ordered broadcast, so it runs
        // after all others. It starts from result code RESULT_OK with no initial data or extras.
        context.sendOrderedBroadcast(new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), null,
                                     new LanguageDetailsReceiver((list) -> {
                if (list != null) {
                    CharSequence[] languages = list.toArray(new String[list.size()]);
                    CharSequence[] entries = new String[languages.length];
                    int foundIndex = -1;
                    for (int i = 0; i < languages.length; i++) {
                        // Tags are split on '-'. One part gives a language; two give language and
                        // country; three give the language, the country from the third part and
                        // the variant from the second. For example, "a-b-c" becomes new
                        // Locale("a", "c", "b").
                        String[] tag = ((String) languages[i]).split("-");
                        Locale loc = null;
                        switch (tag.length) {
                            case 1:
                                loc = new Locale(tag[0]);
                                break;
                            case 2:
                                loc = new Locale(tag[0], tag[1]);
                                break;
                            case 3:
                                loc = new Locale(tag[0], tag[2], tag[1]);
                                break;
                        }
                        // A match is recorded only while the stored value is "-1". When several
                        // tags match the system locale, the last one wins.
                        if (loc.equals(systemLocale) && language.equals("-1")) {
                            foundIndex = i;
                        }
                        // Entries show each locale's display name, while the entry values keep the
                        // raw tags, so a raw tag is what gets saved.
                        entries[i] = loc.getDisplayName();
                    }
                    languagePreference.setEntries(entries);
                    languagePreference.setEntryValues(languages);
                    if (foundIndex >= 0) {
                        languagePreference.setValueIndex(foundIndex);
                    }
                    languagePreference.setEnabled(true);
                    languagePreference.setOnPreferenceChangeListener(summaryUpdater);
                    // The summary listener is installed first and then called once with the stored
                    // value (empty if none), so a summary shows before any change is made.
                    summaryUpdater.onPreferenceChange(languagePreference,
                         PreferenceManager.getDefaultSharedPreferences(
                            languagePreference.getContext())
                        .getString(languagePreference.getKey(), ""));
                }
                }), null, Activity.RESULT_OK, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // This amounts to an xlarge screen on Honeycomb or later. For example, an xlarge tablet on
        // API 10 gives true && false, so it shows a single pane.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The size bits are compared as numbers, so xlarge (4) passes and large (3), normal (2)
        // and small (1) do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we cannot access the list of headers, either because the screen
     * is too small or the device does not support PreferenceFragments.
     */
    private static boolean isSinglePane(Context context) {
        // For example, a phone on any API level and an xlarge tablet below Honeycomb both give
        // true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // In single-pane mode target stays empty, so no headers are shown and the preferences
        // added in onPostCreate make up the whole screen.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    static private boolean matchesClassName(final Class<?> clazz, final String fragmentName) {
        return clazz.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * In two-pane mode this fragment owns its own binder, separate from the activity's field,
         * which stays null there.
         */
        private PropertyBinder storageMonitor;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            CheckBoxPreference externalStorage = (CheckBoxPreference) findPreference("external_storage_checkbox");
            storageMonitor = new PropertyBinder(DaaperApplication.getAppState());
            // getActivity() supplies the context. The binder is attached in onResume and detached
            // in onPause, as the activity does in single-pane mode.
            setupExternalStorageCheckBox(getActivity(), externalStorage, storageMonitor);
        }

        @Override
        public void onResume() {
            super.onResume();
            storageMonitor.deliverAll();
            storageMonitor.attach();
        }

        @Override
        public void onPause() {
            super.onPause();
            storageMonitor.detach();
        }
    }

    /**
     * This fragment shows HD Playback preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HDPlaybackPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hd_playback);
        }
    }

    /**
     * This fragment shows voice recognition preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VoicePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_voice);
            ListPreference lang = (ListPreference) findPreference("voice_recognizer_language");
            // Runs the same asynchronous language setup as the single-pane path, with the hosting
            // activity as the context.
            setupLanguagePreference(getActivity(), lang);
        }
    }

    /**
     * Inflates only the enhanced-playback preferences for its header in the two-pane layout.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class EnhancedPlaybackPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_enhanced_playback);
        }
    }

    /**
     * This fragment shows smart playlist preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SmartPlaylistPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_smartplaylist);
        }
    }
}
