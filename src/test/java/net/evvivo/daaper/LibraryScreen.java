package net.evvivo.daaper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evvivo.daaper.model.CacheContextWrapper;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.PlayQueueAdapter;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.DatabaseUpdater;
import net.evvivo.daaper.view.fragment.PlayQueueFragment;
import net.evvivo.daaper.view.fragment.SongSelectionFragment;
import net.evvivo.standin.daap.DaapServer;
import net.evvivo.task.LockedTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The main screen on the DAAP stand-in's library: the share's songs and playlists as its sync
 * writes them, the artist, album and song lists rebuilt as the server list rebuilds them on its way
 * back, the player service bound as Android binds it and MainActivity started as Android starts it.
 * A process has one application, the one the controllers were made with: the screen runs in it.
 */
final class LibraryScreen {
	/**
	 * The app is the controllers' application, not a fresh one, so whatever this screen leaves in
	 * its store is still there for the next test in the process.
	 */
	final DaaperApplication app = LibraryFixture.controllersApp();
	/**
	 * This asks for port 0, so anything that needs the share's port reads share.getPort() after
	 * start, never this 0.
	 */
	final DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
	final ServerInfo server;
	ActivityController<MainActivity> controller;
	MainActivity main;

	/** The share, online; logged in or with its session lost. */
	LibraryScreen(boolean loggedIn) throws Exception {
		// Code that reaches the global application must find this app and its store, not another
		// one.
		RuntimeEnvironment.application = app;
		// no song has played in this process yet
		DaaperApplication.getAppState().remove("playerState");
		// The share starts first, because its port is only known after it starts and the server
		// entry records that port.
		share.start();
		// The queue and the library are emptied here: the app's store outlives earlier tests and
		// still holds what they added.
		app.playerController.clear();
		LibraryFixture.clearLibrary(app);
		server = LibraryFixture.addServer(app, share.getPort());
		app.dataModel.setOnline(server, true);
		if (loggedIn) {
			LibraryFixture.login(app, server);
		}
		// The songs and playlists carry the server's lastSeen, which ties them to this server's
		// sync.
		LibraryFixture.addSampleSongs(app, server.lastSeen);
		LibraryFixture.addSamplePlaylists(app, server.lastSeen);
	}

	/** One more song in the share's library, as its sync writes it. */
	void addSong(long songId, String artist, String album, String song, int year, int track) {
		DaapDatabaseHelper db = app.dataModel.dbHelper;
		db.open();
		LibraryFixture.addSong(db.getWritableDatabase(), server.lastSeen, songId, artist, album, song, year, track);
		db.close();
	}

	/** Rebuilds the lists and their online state as the server list does, then starts the screen. */
	MainActivity open() throws InterruptedException {
		// The rebuild runs on this thread and its progress is ignored, so the lists exist before
		// the online state is refreshed.
		DbRebuilder rebuilder = new DbRebuilder(new CacheContextWrapper(app));
		rebuilder.listener = (state, status) -> { };
		new RebuildTablesRunnable(rebuilder, new DbRebuilder.ProgressHandler(rebuilder.listener)).run();
		// This is an array so that the completion callback can set it from inside its lambda.
		boolean[] refreshed = {false};
		// refreshAll finishes in the background; waitFor runs the main looper until its callback
		// has fired.
		new DatabaseUpdater(app.dataModel, app).refreshAll(true, progress -> { }, () -> refreshed[0] = true);
		waitFor("the online state", () -> refreshed[0]);

		LibraryFixture.bindPlayerService(app);
		// Every source plays as 2000 ms long, so playback needs no real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// setup() takes the activity through create, start and resume, as Android would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The tabs fill in the background after resume, so rows read before this may still be
		// empty.
		waitForLists();
		return main;
	}

	/**
	 * Ends the player, the screen as Android would, and the share; the queue is left in plain order:
	 * the app's store and controllers outlive the test.
	 */
	void close() throws Exception {
		app.mediaPlayer.stopPlayback();
		// Shuffle and repeat are switched back off because the controller keeps them for the next
		// test.
		if (app.playerController.isShuffled()) {
			app.playerController.toggleShuffle();
		}
		if (app.playerController.isRepeat()) {
			app.playerController.toggleRepeat();
		}
		// controller is null when open() was never called.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The share stops only after the screen that may still be talking to it has gone.
		share.stop();
	}

	ListView list(String tab) {
		return ((ListFragment) main.getFragment(tab)).getListView();
	}

	/** The rows of a tab's list as a person reads them, without the list's header. */
	List<String> rows(String tab) {
		return rows(((ListFragment) main.getFragment(tab)).getListAdapter(), list(tab));
	}

	static List<String> rows(ListAdapter adapter, ViewGroup parent) {
		List<String> rows = new ArrayList<>();
		// A null convertView makes the adapter build a fresh row each time, so no recycled view
		// carries an earlier row's texts.
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, parent)));
		}
		return rows;
	}

	/** The texts of a row, joined by " | "; a disabled text is marked "(off)", a check box [x] or [ ]. */
	static String texts(View view) {
		// This check comes before the TextView one: a CompoundButton is a TextView, and it would
		// otherwise read as its label.
		if (view instanceof CompoundButton) {
			return ((CompoundButton) view).isChecked() ? "[x]" : "[ ]";
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			return text.getText().toString().trim() + (text.isEnabled() ? "" : " (off)");
		}
		List<String> texts = new ArrayList<>();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				// Blank views add no separator, e.g. the children "Noon", "" and "Ada Tone" give
				// "Noon | Ada Tone".
				if (!text.isEmpty()) {
					texts.add(text);
				}
			}
		}
		return String.join(" | ", texts);
	}

	/** The songs of the song selection panel, with their check boxes. */
	List<String> selection() {
		// The selection panel is not a tab, so it is looked up by its id.
		SongSelectionFragment panel = (SongSelectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.songListPanel);
		return rows(panel.getListAdapter(), panel.getListView());
	}

	/** The play queue as its tab holds it: each group with its songs. */
	List<String> queue() {
		PlayQueueAdapter queue = ((PlayQueueFragment) main.getFragment("Play Queue")).adapter;
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < queue.getGroupCount(); g++) {
			Cursor group = queue.getGroupCursor(g);
			List<String> songs = new ArrayList<>();
			for (int c = 0; c < queue.getChildrenCount(g); c++) {
				Cursor song = queue.getChildCursor(g, c);
				songs.add(song.getString(song.getColumnIndex("song_name")));
			}
			groups.add(group.getString(group.getColumnIndex("name")) + ": " + String.join(", ", songs));
		}
		return groups;
	}

	/** Waits until the player plays, and answers the song it plays. */
	String playing() throws InterruptedException {
		// The player state is kept in the app's store, which the constructor cleared of the last
		// test's state.
		waitFor("the player to play", () -> DaaperApplication.getPlayerState() == 4);
		return app.playerController.navigator.getSongName();
	}

	/** Taps a row of a tab's list (row 0 is the first item under the header). */
	void tap(String tab, int row) throws InterruptedException {
		ListView list = list(tab);
		// The header takes position 0, so row n is position n + 1; the id comes from the list's
		// own adapter, which counts the header too.
		list.performItemClick(null, row + 1, list.getAdapter().getItemId(row + 1));
		waitForLists();
	}

	void longPress(String tab, int row) {
		ListView list = list(tab);
		// The listener is called directly, with no view and no gesture; any dialog it shows comes
		// up on idle.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row + 1, list.getAdapter().getItemId(row + 1));
		idle();
	}

	/** Picks the item with this text in the dialog shown last. */
	static void choose(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItem(i).toString())) {
				// The click's work is posted to the main looper, so idle runs it before this
				// returns.
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** The dialog shown with this title, the last one if several were. */
	static AlertDialog shown(String title) {
		AlertDialog shown = null;
		// The loop does not stop at the first match, so the last dialog shown with that title
		// wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				shown = (AlertDialog) dialog;
			}
		}
		assertNotNull("no dialog " + title, shown);
		return shown;
	}

	/** The lists load their sections in the background, each under its fragment's lock. */
	void waitForLists() throws InterruptedException {
		waitForLists(main);
	}

	static void waitForLists(MainActivity main) throws InterruptedException {
		waitFor("the lists to load", () -> {
			// The values are copied so that adding the panel leaves the activity's own map
			// unchanged.
			List<Fragment> fragments = new ArrayList<>(main.fragments.values());
			fragments.add(main.getSupportFragmentManager().findFragmentById(R.id.songListPanel));
			for (Fragment fragment : fragments) {
				// A fragment is still loading while its loadSections lock key holds a value; a
				// missing panel is skipped.
				if (fragment != null && DaaperApplication.getAppState().hasValue(LockedTask.lockKey(fragment.getClass().getSimpleName() + ".loadSections"))) {
					return false;
				}
			}
			return true;
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; background work posts its results to it. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// This is a 30 s deadline; each round sleeps 20 ms, which lets background threads progress
		// between runs of the looper.
		long deadline = System.currentTimeMillis() + 30000;
		// The looper runs once before the first check, so work already posted can finish without a
		// sleep.
		idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			idle();
		}
	}
}
