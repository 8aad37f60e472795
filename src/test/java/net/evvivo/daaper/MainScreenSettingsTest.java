package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.settings.SettingsActivity;
import net.evvivo.task.LockedTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

// What the settings decide on the main screen: the voice search it starts, the file layout it
// upgrades on its start, and the HD version of a song it plays.
@RunWith(RobolectricTestRunner.class)
public class MainScreenSettingsTest {
	private LibraryScreen screen;

	@After
	public void close() throws Exception {
		screen.close();
		// network() leaves its status in the app's store, which outlives this test.
		DaaperApplication.getAppState().remove("connectivityStatus");
	}

	@Test
	public void voiceSearchFiltersTheShownTabWithWhatWasSaid() throws Exception {
		screen = new LibraryScreen(true);
		MainActivity main = screen.open();
		shadowOf(main).clickMenuItem(R.id.menuSettings);
		// Reading this started activity now leaves listen() with the recognizer's intent.
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.selectTab("Songs");

		// The recognizer is asked in the system's language; the user backs out of it.
		Intent recognizer = listen(main, "en-US");
		// The result comes in while the main screen is paused, then it resumes, as on a real
		// return.
		shadowOf(main).receiveResult(recognizer, Activity.RESULT_CANCELED, null);
		screen.controller.resume();
		assertFalse(main.voiceSearchActive);
		// A cancelled search leaves the tab unfiltered, so all four songs are still shown.
		assertEquals(4, screen.rows("Songs").size());

		// In the language the settings choose, the first of what it heard filters the tab.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("override_system_voice_preference", true)
				.putString("voice_recognizer_language", "de-DE").commit();
		recognizer = listen(main, "de-DE");
		shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("noon", "moon"))));
		screen.controller.resume();
		// Filtering reloads the lists in the background.
		screen.waitForLists();
		EditText search = (EditText) main.findViewById(R.id.searchEdit);
		assertEquals(View.VISIBLE, search.getVisibility());
		assertEquals("noon", search.getText().toString());
		assertEquals(Arrays.asList("Noon | Ada Tone"), screen.rows("Songs"));
	}

	/** Picks voice search in the menu; the recognizer's screen then covers the main screen. */
	private Intent listen(MainActivity main, String language) {
		shadowOf(main).clickMenuItem(R.id.menuVoiceSearch);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(7, started.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals(5, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(language, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertTrue(main.voiceSearchActive);
		// The recognizer's screen covers the main screen, so main pauses until the result arrives.
		screen.controller.pause();
		return intent;
	}

	@Test
	public void startUpgradesTheOldFileLayout() throws Exception {
		screen = new LibraryScreen(true);
		Context app = screen.app;
		// a screen started earlier in this process has upgraded and may have left its result to no one
		LibraryScreen.waitFor("an earlier upgrade", () -> !DaaperApplication.getAppState().hasKey(LockedTask.lockKey("fileSystemUpgrade")));
		// The earlier start's result is dropped, so the dialog waited for below can only be this
		// start's.
		DaaperApplication.getAppState().remove("fileSystemUpgrade");
		// the layout of version 1: songs in files/audio, lyrics in files/lyrics, the cache inside
		app.getSharedPreferences("versionService", 0).edit().putInt("fileSystemVersion", 1).commit();
		write(new File(app.getFilesDir(), "audio/1/2.mp3"), "song");
		write(new File(app.getFilesDir(), "lyrics/a.lyrics"), "words");
		write(new File(app.getCacheDir(), "artwork/1.png"), "cover");
		File music = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);

		MainActivity main = screen.open();
		File song = new File(music, AudioFileStore.getServerSubpath(1) + "/2.mp3");
		// The file move and the finishing dialog come separately, so the test waits for both.
		LibraryScreen.waitFor("the upgrade", () -> song.exists() && ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
				&& "File system upgrade finished.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
		assertEquals("song", read(song));
		assertEquals("words", read(new File(music.getParentFile(), "lyrics/a.lyrics")));
		assertEquals("cover", read(new File(app.getExternalCacheDir(), "artwork/1.png")));
		// Neither the old folder nor a copy under the new subpath is left in files.
		assertFalse(new File(app.getFilesDir(), "audio").exists() || new File(app.getFilesDir(), AudioFileStore.getServerSubpath(1) + "/2.mp3").exists());
		// the next start leaves the files alone
		assertEquals(2, main.getSharedPreferences("versionService", 0).getInt("fileSystemVersion", 1));
	}

	@Test
	public void anUpgradeThatCannotMoveAFileEndsAndWaitsForTheNextStart() throws Exception {
		screen = new LibraryScreen(true);
		Context app = screen.app;
		LibraryScreen.waitFor("an earlier upgrade", () -> !DaaperApplication.getAppState().hasKey(LockedTask.lockKey("fileSystemUpgrade")));
		DaaperApplication.getAppState().remove("fileSystemUpgrade");
		app.getSharedPreferences("versionService", 0).edit().putInt("fileSystemVersion", 1).commit();
		// Only the picture moves here, so its move alone decides the outcome.
		write(new File(app.getCacheDir(), "artwork/1.png"), "cover");
		// a folder with a file in it stands where the picture goes
		File taken = new File(app.getExternalCacheDir(), "artwork/1.png");
		// A folder stands at the picture's target, so its move cannot succeed.
		write(new File(taken, "other.png"), "other");
		try {
			screen.open();
			// There is no finishing dialog to wait for, so the test waits for the lock to go.
			LibraryScreen.waitFor("the upgrade", () -> !DaaperApplication.getAppState().hasKey(LockedTask.lockKey("fileSystemUpgrade")));
			// The version stays at 1, so the next start tries again, and the picture is still at
			// its old place.
			assertEquals(1, app.getSharedPreferences("versionService", 0).getInt("fileSystemVersion", 1));
			assertEquals("cover", read(new File(app.getCacheDir(), "artwork/1.png")));
		} finally {
			// The folder is removed even on failure, so later moves into the external cache can
			// succeed.
			new File(taken, "other.png").delete();
			taken.delete();
		}
	}

	@Test
	public void hdSettingsAndTheNetworkChooseTheVersionThatPlays() throws Exception {
		screen = new LibraryScreen(true);
		// the share also has Morning in FLAC
		screen.addSong(5, "Ada Tone", "First Light", "Morning", 2021, 1);
		DaapDatabaseHelper db = screen.app.dataModel.dbHelper;
		db.open();
		// Now the album holds Morning twice, once as MP3 and once as FLAC.
		db.getWritableDatabase().execSQL("UPDATE library SET format = ? WHERE daap_song_id = ?", new Object[] { "FLAC", 5 });
		db.close();
		screen.open();

		network(true);
		// Two queue items come back: Morning, in whichever version was picked, then Noon.
		assertEquals(Arrays.asList("MP3", "MP3"), playFirstAlbum());
		// The arguments are enabled, preferred and a third flag; HD plays on Wi-Fi only with both
		// of the first two set.
		settings(true, false, true);
		assertEquals(Arrays.asList("MP3", "MP3"), playFirstAlbum());
		settings(true, true, true);
		assertEquals(Arrays.asList("FLAC", "MP3"), playFirstAlbum());
		// on mobile data HD plays only where the settings allow it
		network(false);
		// When the third argument is true, mobile data keeps to MP3.
		assertEquals(Arrays.asList("MP3", "MP3"), playFirstAlbum());
		settings(true, true, false);
		assertEquals(Arrays.asList("FLAC", "MP3"), playFirstAlbum());
		// With HD off, being preferred makes no difference.
		settings(false, true, false);
		assertEquals(Arrays.asList("MP3", "MP3"), playFirstAlbum());
	}

	@Test
	public void aNetworkGoneAsTheNetworksAreListedIsPassedOver() throws Exception {
		screen = new LibraryScreen(true);
		// mobile data ends between the listing of the networks and the reading of their state
		ConnectivityManager connectivity = (ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network with no info stands for one that ended; the test passes if network(true) still
		// gets through it.
		shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(0), null);
		network(true);
	}

	private void settings(boolean enabled, boolean preferred, boolean sdOnMobile) {
		PreferenceManager.getDefaultSharedPreferences(screen.app).edit().putBoolean("hd_enabled_checkbox", enabled)
				.putBoolean("hd_preferred_checkbox", preferred).putBoolean("hd_mobile_checkbox", sdOnMobile).commit();
	}

	/** The device joins or leaves Wi-Fi (on mobile data then) and Android tells the app's receiver. */
	private void network(boolean wifi) {
		ConnectivityManager connectivity = (ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
				.setConnectionStatus(wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Only the Wi-Fi state is changed, and the broadcast makes the app's receiver read it
		// again.
		screen.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		LibraryScreen.idle();
		assertEquals(wifi, screen.app.isConnected());
	}

	/** Opens and plays the first album; answers the formats queued, then clears the queue. */
	private List<String> playFirstAlbum() throws Exception {
		screen.tap("Album", 0);
		screen.main.findViewById(R.id.playSongListButton).performClick();
		LibraryScreen.idle();
		List<String> formats = new ArrayList<>();
		DaapDatabaseHelper queue = screen.app.playerController.db;
		queue.open();
		// The queue is read straight from the player controller's database, in track order.
		try (Cursor items = queue.getDatabase().rawQuery("SELECT format FROM playqueue_item ORDER BY track_number", null)) {
			while (items.moveToNext()) {
				formats.add(items.getString(0));
			}
		}
		queue.close();
		shadowOf(screen.main).clickMenuItem(R.id.menuClearQueue);
		// The clear is confirmed, so each call starts from an empty queue.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LibraryScreen.idle();
		return formats;
	}

	private static void write(File file, String text) throws Exception {
		// Missing parent folders are made first, because Files.write does not create them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
