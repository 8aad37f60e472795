/*
 * Opens SettingsActivity through Robolectric's activity controller and works its preferences the
 * way a user would: it taps rows of the settings list and answers the latest alert dialog. Results
 * are read back from the default shared preferences. A shadow of ContextImpl puts a removable
 * volume after the device's own entry in the external files and cache folder lists. Each test
 * mounts that volume by setting its storage state and broadcasting the media action, and the tests
 * later unmount and remount it the same way. The tests cover the single-pane and header layouts,
 * the recognizer's language list, the exclusion editor, the hide-menu confirmation, moving the
 * cache and losing the volume.
 */
package net.evvivo.daaper.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.view.SmartplaylistExclusionDialogPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The settings screen as the menu opens it, on a device with a removable volume mounted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsActivityTest.RemovableVolume.class)
public class SettingsActivityTest {

	private final DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<SettingsActivity> controller;

	/** Android mounts the volume and tells the app's receiver. */
	@Before
	public void mountRemovableVolume() {
		// addExternalDir makes a directory that Robolectric's environment treats as external
		// storage. The shadow reads it through the static field, because Robolectric creates the
		// shadow instances itself.
		RemovableVolume.root = ShadowEnvironment.addExternalDir("removable");
		setVolumeState(Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
	}

	/** The app's store lives as long as the process: the screen ends as Android ends it. */
	@After
	public void closeSettings() {
		// The field is null when a test never opened the screen. The first test ends its earlier
		// screen itself, so only the last one is ended here.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The mount status the app's receiver stored outlives the test, so it is removed to keep
		// the next test from starting mounted.
		DaaperApplication.getAppState().remove("mediaMountStatus");
	}

	@Test
	public void showsEveryScreenInOnePaneWithTheRecognizersLanguages() throws Exception {
		// Without a recognizer no languages come back: the list stays off. Without a menu key
		// there is no menu to hide.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		SettingsActivity settings = open();
		// On the default screen size the activity is single-pane, so every category is listed on
		// one screen.
		assertFalse(settings.onIsMultiPane());
		assertFalse(settings.findPreference("voice_recognizer_language").isEnabled());
		PreferenceScreen screen = settings.getPreferenceScreen();
		List<String> order = new ArrayList<>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// Categories are recorded by title and other preferences by key, so the list shows
			// both where each category starts and what it holds.
			order.add(screen.getPreference(i) instanceof PreferenceCategory ? screen.getPreference(i).getTitle().toString() : screen.getPreference(i).getKey());
		}
		assertEquals(Arrays.asList("external_storage_checkbox", "wifi_checkbox", "HD Playback", "hd_enabled_checkbox", "hd_mobile_checkbox",
				"hd_preferred_checkbox", "Voice Search", "voice_recognizer_language", "override_system_voice_preference", "Enhanced Playback",
				"Smart Playlists", "smartplaylist_enabled", "smartplaylist_exclusions"), order);
		// The first screen is ended before the receiver is registered, so the second screen's
		// request for languages reaches the receiver.
		controller.pause().stop().destroy();

		// The recognizer answers the ordered language broadcast with the languages it knows.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The languages go into the result extras of the ordered broadcast, where the
				// settings screen reads its answer.
				getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList("de-DE", "en-US", "fr")));
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		settings = open();
		ListPreference language = (ListPreference) settings.findPreference("voice_recognizer_language");
		assertTrue(language.isEnabled());
		// Display names depend on the default locale, so the expected entries come from Locale
		// rather than from literals.
		String german = new Locale("de", "DE").getDisplayName();
		String english = new Locale("en", "US").getDisplayName();
		assertArrayEquals(new CharSequence[] { german, english, new Locale("fr").getDisplayName() }, language.getEntries());
		// The system's language is chosen while none is, and the summary names the choice.
		assertEquals("en-US", language.getValue());
		assertEquals(english, language.getSummary());
		tap(settings, "voice_recognizer_language");
		((AlertDialog) language.getDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		assertEquals("de-DE", preferences.getString("voice_recognizer_language", null));
		assertEquals(german, language.getSummary());

		// The exclusion editor shows one smart playlist per line and stores the edited lines.
		tap(settings, "smartplaylist_exclusions");
		AlertDialog editor = (AlertDialog) ((SmartplaylistExclusionDialogPreference) settings.findPreference("smartplaylist_exclusions")).getDialog();
		EditText lines = (EditText) shadowOf(editor).getView();
		// The editor opens with one excluded playlist per line, and Music and Movies are on the
		// first two lines.
		assertTrue(lines.getText().toString().startsWith("Music\nMovies\n"));
		// A blank line and a name padded with spaces: the stored JSON holds Music and Recently
		// Added, trimmed, and drops the empty line.
		lines.setText("Music\n\n  Recently Added \n");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[\"Music\",\"Recently Added\"]", preferences.getString("smartplaylist_exclusions", null));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void showsHeadersOnAnExtraLargeScreen() {
		// The xlarge qualifier makes the activity multi-pane, so headers are listed instead of
		// preferences.
		SettingsActivity settings = open();
		assertTrue(settings.onIsMultiPane());
		ListAdapter headers = settings.getListAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < headers.getCount(); i++) {
			titles.add(((PreferenceActivity.Header) headers.getItem(i)).getTitle(settings.getResources()).toString());
		}
		// Smart Playlists has no header, although it is a category on the single-pane screen.
		assertEquals(Arrays.asList("General", "HD Playback", "Voice Search", "Enhanced Playback"), titles);
		// The first header's screen is shown beside the headers.
		assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof SettingsActivity.GeneralPreferenceFragment);

		// Only the headers' screens may be opened by name.
		Intent smart = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
				SettingsActivity.SmartPlaylistPreferenceFragment.class.getName());
		try {
			// The activity's fragment check refuses the class name, and Android throws an
			// exception whose message contains "Invalid fragment".
			Robolectric.buildActivity(SettingsActivity.class, smart).setup();
			fail("smart playlist screen opened by name");
		} catch (RuntimeException refused) {
			assertTrue(String.valueOf(refused), String.valueOf(refused).contains("Invalid fragment"));
		}
	}

	@Test
	public void hidingTheMenuIsKeptOnlyWhenConfirmed() {
		// The option is offered on devices with a menu key.
		ShadowViewConfiguration.setHasPermanentMenuKey(true);
		SettingsActivity settings = open();
		CheckBoxPreference hideMenu = (CheckBoxPreference) settings.findPreference("hide_menu_checkbox");
		// The tap toggles the box and raises the Hide Menu confirmation; the negative button turns
		// it back and shows a toast.
		tap(settings, "hide_menu_checkbox");
		answer("Hide Menu", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Action cancelled", ShadowToast.getTextOfLatestToast());
		assertFalse(hideMenu.isChecked());
		// The default of true makes this assertion prove that false was written, not just that no
		// value was stored.
		assertFalse(preferences.getBoolean("hide_menu_checkbox", true));

		tap(settings, "hide_menu_checkbox");
		answer("Hide Menu", DialogInterface.BUTTON_POSITIVE);
		assertTrue(hideMenu.isChecked());
		assertTrue(preferences.getBoolean("hide_menu_checkbox", false));
	}

	@Test
	public void movesTheCacheToTheRemovableVolumeWhenTurnedOn() throws Exception {
		// One file each in the app's own cache, music and lyrics folders; the lyrics folder sits
		// beside the music folder.
		File ownCache = write(new File(app.getExternalCacheDir(), "artwork/1.png"), "cover");
		File ownSong = write(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), AudioFileStore.getServerSubpath(1) + "/2.mp3"), "song");
		File ownLyrics = write(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getParentFile(), "lyrics/a.lyrics"), "words");
		SettingsActivity settings = open();
		CheckBoxPreference external = (CheckBoxPreference) settings.findPreference("external_storage_checkbox");
		// The option is enabled only because @Before mounted the removable volume.
		assertTrue(external.isEnabled());

		tap(settings, "external_storage_checkbox");
		// The positive answer starts the move to the removable volume.
		answer("Move to Removable", DialogInterface.BUTTON_POSITIVE);
		// The move runs in the background; the option is off limits until it ends.
		assertTrue(LibraryFixture.await(external::isEnabled));
		// Index 1 of each folder list is the removable volume the shadow appends.
		File[] volume = app.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
		assertEquals("cover", read(new File(app.getExternalCacheDirs()[1], "artwork/1.png")));
		assertEquals("song", read(new File(volume[1], AudioFileStore.getServerSubpath(1) + "/2.mp3")));
		assertEquals("words", read(new File(volume[1].getParentFile(), "lyrics/a.lyrics")));
		// Each file is copied onto the removable volume and removed from the app's own storage.
		assertFalse(ownCache.exists() || ownSong.exists() || ownLyrics.exists());
		assertTrue(preferences.getBoolean("external_storage_checkbox", false));

		// Turning it off again asks nothing.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		tap(settings, "external_storage_checkbox");
		// The same dialog object shows that no new confirmation was raised.
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(preferences.getBoolean("external_storage_checkbox", true));
	}

	@Test
	public void anUnmountedVolumeTurnsTheOptionOff() {
		// commit writes synchronously, so the screen reads true when it opens.
		preferences.edit().putBoolean("external_storage_checkbox", true).commit();
		SettingsActivity settings = open();
		CheckBoxPreference external = (CheckBoxPreference) settings.findPreference("external_storage_checkbox");
		assertTrue(external.isChecked() && external.isEnabled());

		// Unmounting unchecks and disables the option, stores false and leaves the music folder
		// unavailable.
		setVolumeState(Intent.ACTION_MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTED);
		assertFalse(external.isChecked() || external.isEnabled());
		assertFalse(preferences.getBoolean("external_storage_checkbox", true));
		assertFalse(app.musicDirectory.isAvailable());

		setVolumeState(Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
		// Remounting enables the option again and makes the music folder available; the assertions
		// do not cover its checked state.
		assertTrue(external.isEnabled());
		assertTrue(app.musicDirectory.isAvailable());
	}

	private SettingsActivity open() {
		// setup takes the activity through creation to resume, and idle then runs what the main
		// looper has queued.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Robolectric registers the manifest's receivers without their data scheme, so the system's
	 * broadcast comes here without the volume's file URI.
	 */
	private void setVolumeState(String action, String state) {
		// Only the removable root changes state; the device's own external storage stays as it
		// was.
		ShadowEnvironment.setExternalStorageState(RemovableVolume.root, state);
		app.sendBroadcast(new Intent(action));
		idle();
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(SettingsActivity settings, String key) {
		// The root adapter lists categories as rows too, so i is the row's position in the flat
		// list that the list view clicks.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// The rows are compared by identity with the preference found by key.
			if (rows.getItem(i) == settings.findPreference(key)) {
				settings.getListView().performItemClick(null, i, rows.getItemId(i));
				idle();
				return;
			}
		}
		// The test fails with the key when no row holds that preference.
		fail(key);
	}

	private static void answer(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes the test fail if a different dialog is on top.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	private static File write(File file, String text) throws Exception {
		// Creates the missing parent folders, so any of the nested paths can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void idle() {
		// Runs every task queued on the main looper, so clicks, broadcasts and dialog results take
		// effect before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's removable volume, which Robolectric's storage does not have, beside its own. */
	@Implements(className = "android.app.ContextImpl")
	public static class RemovableVolume extends ShadowContextImpl {
		static File root;
		@RealObject
		private Context context;

		@Override
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Keeps the first folder Robolectric's own implementation gives for the type and
			// appends the volume's folder for that type.
			return withVolume(super.getExternalFilesDirs(type), "files/" + type);
		}

		@Implementation
		protected File[] getExternalCacheDirs() {
			// The @Direct reflector calls ContextImpl's real getExternalCacheDirs, not this shadow
			// method, so the call does not loop back here.
			return withVolume(reflector(ContextImplReflector.class, context).getExternalCacheDirs(), "cache");
		}

		private File[] withVolume(File[] own, String path) {
			// The path follows the Android/data folder layout under the volume root, and mkdirs
			// makes sure the folder exists before it is returned.
			File dir = new File(root, "Android/data/" + context.getPackageName() + "/" + path);
			dir.mkdirs();
			// The result always has two entries: the device's first folder, then the removable
			// volume's.
			return new File[] { own[0], dir };
		}

		@ForType(className = "android.app.ContextImpl")
		interface ContextImplReflector {
			@Direct
			File[] getExternalCacheDirs();
		}
	}
}
