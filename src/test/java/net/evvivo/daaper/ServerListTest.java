/*
 * Checks the server list's own work through ServerListScreen: adding public and local servers,
 * correcting a password and logging in and out, deleting a server with its songs, and share
 * settings. Each test builds a screen, which starts the share and the backend, may insert servers
 * straight into the database, then opens the list and waits for the licence check. Actions go
 * through menu items, row switches and dialogs. Results are read from list.servers, from toasts
 * and from database rows through screen.stored. Answers from the share arrive on other threads, so
 * the waits use ServerListScreen.waitFor, which runs main-looper tasks one at a time until a
 * condition holds.
 */
package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import kankan.wheel.widget.WheelView;

import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.controller.LibraryStatsController;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;

import net.evvivo.standin.web.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server list's own jobs: adding, modifying, logging in and out, deleting. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	/**
	 * Every test must assign this; close() calls screen.close() unconditionally.
	 */
	private ServerListScreen screen;
	/**
	 * Only addsAPublicAndALocalServer starts a web server, so it is null in every other test.
	 */
	private WebServer web;

	@After
	public void close() throws Exception {
		screen.close();
		if (web != null) web.stop();
	}

	/** The entry dialog the list shows, once its external address is known. */
	private AlertDialog entryDialog(int menuItem) throws InterruptedException {
		shadowOf(screen.list).clickMenuItem(menuItem);
		// The dialog is shown by a fragment tagged addDaapServerDialogFragment, which may appear
		// only after looper tasks have run.
		ServerListScreen.waitFor("the entry dialog", () -> shownEntry() != null);
		AlertDialog dialog = shownEntry();
		// its OK button validates once the dialog has been told it shows
		shadowOf(Looper.getMainLooper()).idle();
		View lookup = dialog.findViewById(R.id.extHostProgressBar);
		// Waits until the external-address lookup's progress bar stops showing; a dialog without
		// that bar passes at once.
		ServerListScreen.waitFor("the external address", () -> lookup == null || lookup.getVisibility() != View.VISIBLE);
		return dialog;
	}

	private AlertDialog shownEntry() {
		DialogFragment entry = (DialogFragment) screen.list.getSupportFragmentManager().findFragmentByTag("addDaapServerDialogFragment");
		// Null unless the fragment exists, has a dialog, and that dialog is currently showing.
		return entry == null || entry.getDialog() == null || !entry.getDialog().isShowing() ? null : (AlertDialog) entry.getDialog();
	}

	private static String text(AlertDialog dialog, int field) {
		return ((TextView) dialog.findViewById(field)).getText().toString();
	}

	/** Fills the fields given (id, text pairs) and presses OK; the error shown, null once accepted. */
	private static String enter(AlertDialog dialog, Object... fields) throws InterruptedException {
		// Arguments alternate between an Integer view id and a String text; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		// Reset so that a toast count above zero means this press produced a new toast.
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog closing means it was accepted; a toast while it stays open means it was
		// rejected.
		ServerListScreen.waitFor("the validation", () -> !dialog.isShowing() || ShadowToast.shownToastCount() > 0);
		return dialog.isShowing() ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void addsAPublicAndALocalServer() throws Exception {
		web = new WebServer(new File("stubs/servers/data/web"));
		web.start();
		screen = new ServerListScreen(true);
		// openLicensed waits until the licence check has stored productOwned, so later waits are
		// not held up by it.
		DaapServerListActivity list = screen.openLicensed();
		String port = String.valueOf(screen.share.getPort());

		// a public server: its external address only
		AlertDialog publicEntry = entryDialog(R.id.menuAddPublicServer);
		// The public entry dialog has no internal-address field at all.
		assertNull(publicEntry.findViewById(R.id.intHost));
		assertEquals("'External port' is required", enter(publicEntry, R.id.extHost, "127.0.0.1", R.id.extPort, ""));
		assertNull(enter(publicEntry, R.id.extPort, port, R.id.password, "secret"));
		ServerListScreen.waitFor("the public server online", () -> list.servers.size() == 1 && list.servers.get(0).persistent);
		// A public server is stored with an empty host.
		assertEquals("", list.servers.get(0).host);

		// a local server: the external address is looked up, and again on refresh
		AlertDialog dialog = entryDialog(R.id.menuAddLocalServer);
		assertNotNull(dialog.findViewById(R.id.intHost));
		String external = text(dialog, R.id.extHost);
		// The looked-up external address must match 127.0.0.x.
		assertTrue(external, external.matches("127\\.0\\.0\\.\\d+"));
		((EditText) dialog.findViewById(R.id.extHost)).setText("203.0.113.5");
		// Refresh repeats the lookup and overwrites the typed address with the looked-up one.
		dialog.findViewById(R.id.extHostRefreshImageButton).performClick();
		ServerListScreen.waitFor("the address looked up again", () -> text(dialog, R.id.extHost).equals(external));
		// A rejected entry leaves the dialog open, so each following enter() reuses the same
		// dialog and its earlier text.
		assertEquals("'Internal host' is required", enter(dialog, R.id.intHost, "", R.id.intPort, port));
		assertEquals("Unable to parse 'Internal port', '36x9'", enter(dialog, R.id.intHost, "127.0.0.1", R.id.intPort, "36x9"));
		assertEquals("'Internal host' must be a local network address", enter(dialog, R.id.intHost, "8.8.8.8", R.id.intPort, port));
		// outside, the router forwards another port to it
		assertNull(enter(dialog, R.id.intHost, "127.0.0.1", R.id.intPort, port, R.id.extPort, "3689", R.id.password, "secret"));
		ServerListScreen.waitFor("the local server online", () -> list.servers.size() == 2 && list.servers.get(1).persistent);
		assertEquals("127.0.0.1|" + port + "|" + external + "|3689",
				screen.stored(list.servers.get(1), "host_name, port, external_host_name, external_port"));
	}

	@Test
	public void logsInOnceAWrongPasswordIsModifiedAndLogsOut() throws Exception {
		screen = new ServerListScreen(true);
		// ServerListScreen stores the password as libraryName, so the server starts with the wrong
		// one.
		screen.addServer(screen.share.getPort(), "wrong");
		DaapServerListActivity list = screen.openLicensed();
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);

		ShadowToast.reset();
		screen.row(0).findViewById(R.id.loginSwitch).performClick();
		ServerListScreen.waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
		assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
		// The columns come back joined by "|": authenticated 0 and invalid_password 1 after the
		// refusal.
		assertEquals("0|1", screen.stored(list.servers.get(0), "authenticated, invalid_password"));

		// the row menu's "modify": the internal address stays, the password is typed anew
		screen.rowMenu(0, R.string.modify);
		ServerListScreen.waitFor("the entry dialog", () -> shownEntry() != null);
		AlertDialog dialog = shownEntry();
		// Run pending tasks so the dialog's title and fields are filled before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Modify Server", shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.findViewById(R.id.intHost).isFocusable());
		// The stored password is prefilled, so only that field needs retyping.
		assertEquals("wrong", text(dialog, R.id.password));
		assertNull(enter(dialog, R.id.password, "secret"));
		// The corrected password ends up in libraryName.
		assertEquals("secret", list.servers.get(0).libraryName);

		screen.row(0).findViewById(R.id.loginSwitch).performClick();
		ServerListScreen.waitFor("the login", () -> list.servers.get(0).remote);
		// Waited on separately because the database flags may be written after the remote flag has
		// changed.
		ServerListScreen.waitFor("the flag cleared", () -> "1|0".equals(screen.stored(list.servers.get(0), "authenticated, invalid_password")));
		assertEquals("Logged In", ((TextView) screen.row(0).findViewById(R.id.loginTextView)).getText().toString());

		// logging out is the app's own: the share is not asked
		screen.row(0).findViewById(R.id.loginSwitch).performClick();
		// Checked without waiting: logging out changes the state synchronously.
		assertFalse(list.servers.get(0).remote);
		assertEquals("0|0", screen.stored(list.servers.get(0), "authenticated, invalid_password"));
		assertEquals("Logged Off", ((TextView) screen.row(0).findViewById(R.id.loginTextView)).getText().toString());
	}

	@Test
	public void deletesAServerWithItsLibraryAndCachedSongsAndUpRebuildsTheLists() throws Exception {
		screen = new ServerListScreen(true);
		DaaperApplication app = screen.app;
		// The first server gets the sample songs; the second, on port 1, gets one song and a
		// cached file of its own.
		LibraryFixture.addSampleSongs(app, screen.addServer(screen.share.getPort(), "secret").lastSeen);
		ServerInfo gone = screen.addServer(1, "");
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		db.open();
		LibraryFixture.addSong(db.getWritableDatabase(), gone.lastSeen, 1, "Cy Saw", "Gone", "Away", 2020, 1);
		db.close();
		// The file goes into the deleted server's cache directory; the deletion is checked by that
		// directory no longer existing.
		File cached = new File(new AudioFileStore(app, app.musicDirectory, 0).getServerDirectory(gone.lastSeen).cacheDir, "1.mp3");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		DaapServerListActivity list = screen.openLicensed();

		// Row 1 is the second server added, the one to delete.
		screen.rowMenu(1, R.string.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServerListScreen.waitFor("the server gone", () -> list.servers.size() == 1);
		assertNull(screen.stored(gone, "display_name"));
		assertFalse(cached.getParentFile().exists());
		LibraryStatsController.LibraryCounts counts = new LibraryStatsController(app).getCounts();
		// Only the songs of the remaining server are left in the library.
		assertEquals(4, counts.librarySongs);

		// "up" rebuilds the artist, album and song lists from the servers left, and says so
		shadowOf(list).clickMenuItem(android.R.id.home);
		ServerListScreen.waitFor("the rebuild", list::isFinishing);
		// The result code is read from the shadow once the list has finished.
		assertEquals(2, shadowOf(list).getResultCode());
		assertEquals(2, new LibraryStatsController(app).getCounts().artists);
	}

	@Test
	public void sharesSetsTheSharePeriodAndRefreshesAll() throws Exception {
		screen = new ServerListScreen(true);
		screen.addServer(screen.share.getPort(), "secret");
		DaapServerListActivity list = screen.openLicensed();
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);
		// the period shows from the start: 3 days unless another is picked
		assertEquals("3 days", ((TextView) list.findViewById(R.id.shareDurationLabel)).getText().toString());

		// Sharing is written at once, so the row is read back with no wait.
		screen.row(0).findViewById(R.id.sharedSwitch).performClick();
		assertEquals("1", screen.stored(list.servers.get(0), "shared"));
		assertEquals("Shared", ((TextView) screen.row(0).findViewById(R.id.sharedTextView)).getText().toString());

		// the period is read off three wheels: 1, 2 and "w" give 12 weeks; 0, 2 and "h" are too short
		SharedPreferences period = list.getSharedPreferences("shareDurationPreference", 0);
		assertEquals("12 weeks", pickSharePeriod(1, 2, 2));
		// The three wheel positions are saved as indexes under separate preference keys.
		assertEquals("1|2|2", period.getInt("shareDurationDigit1", -1) + "|" + period.getInt("shareDurationDigit2", -1) + "|" + period.getInt("shareTimeUnit", -1));
		ShadowToast.reset();
		pickSharePeriod(0, 2, 0);
		assertEquals("Duration cannot be less than 3 hours", ShadowToast.getTextOfLatestToast());
		// The rejected pick leaves the saved unit at 2, the value from the accepted pick.
		assertEquals(2, period.getInt("shareTimeUnit", -1));

		// the share goes away: "refresh" checks every server again
		screen.share.stop();
		shadowOf(list).clickMenuItem(R.id.menuRefresh);
		// The offline state shows once the refresh finds the share gone.
		ServerListScreen.waitFor("the server offline", () -> !list.servers.get(0).persistent);
		assertEquals("Offline", ((TextView) screen.row(0).findViewById(R.id.onlineTextView)).getText().toString());
	}

	@Test
	public void aSharedServerTooBigForAQrCodeIsRefusedWithTheRoomForItsPassword() throws Exception {
		screen = new ServerListScreen(true);
		// 100 characters, 300 bytes: the code's RSA block holds 245 bytes, 142 of them left for it
		screen.addServer(screen.share.getPort(), "\u20ac".repeat(100));
		DaapServerListActivity list = screen.openLicensed();
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);
		// The server is shared first, since the QR item is picked from a shared server's row menu.
		screen.row(0).findViewById(R.id.sharedSwitch).performClick();
		ShadowToast.reset();
		screen.rowMenu(0, R.string.share_by_qr_code);
		assertEquals("Max password size for this server is 142", ShadowToast.getTextOfLatestToast());
	}

	/** Menu "share period": turns the wheels and presses OK; the period the list then shows. */
	private String pickSharePeriod(int digit1, int digit2, int unit) {
		shadowOf(screen.list).clickMenuItem(R.id.menuSharePeriod);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) picker.findViewById(R.id.digit1)).setCurrentItem(digit1);
		((WheelView) picker.findViewById(R.id.digit2)).setCurrentItem(digit2);
		((WheelView) picker.findViewById(R.id.timeUnit)).setCurrentItem(unit);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the list's update of the duration label before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) screen.list.findViewById(R.id.shareDurationLabel)).getText().toString();
	}
}
