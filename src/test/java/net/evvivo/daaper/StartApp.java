package net.evvivo.daaper;

import static net.evvivo.daaper.LibraryScreen.idle;
import static net.evvivo.daaper.LibraryScreen.waitFor;
import static net.evvivo.daaper.LibraryScreen.waitForLists;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.standin.backend.Backend;
import net.evvivo.standin.daap.DaapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app as Android starts it from the launcher, with the DAAP stand-in serving
 * the sample library and the backend stand-in answering the licence check, adds the DAAP stand-in
 * as a server, syncs it, plays an album and prints what the screen shows at each step. Not part of the test suite; run it with
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port given here is 0. Every later use reads the real port back through getPort().
		DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
		share.start();
		// The maker's backend answers the licence check (it refuses every licence).
		Backend backend = new Backend(new File("stubs/servers/data/backend"), 0);
		backend.start();
		// This is set before any activity is built, so the app sees the backend's address from its
		// first screen.
		System.setProperty("daaper.backend", "127.0.0.1:" + backend.getPort());
		// The finally block stops both servers even when one of the waits below fails.
		try {
			DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
			// Android binds the player service to the binder its onBind returns.
			LibraryFixture.bindPlayerService(app);
			// The user grants what the app asks for, and the device has an account.
			shadowOf((Application) app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
			shadowOf(AccountManager.get(app)).addAccount(new Account("listener@example.org", "com.google"));
			// Robolectric's media player stands for the device's: it plays any source it is given,
			// and streams it from the app's proxy as a device's player does.
			Field url = DataSource.class.getDeclaredField("dataSource");
			url.setAccessible(true);
			ShadowMediaPlayer.setMediaInfoProvider(source -> {
				// The stream is read on its own thread so the provider returns at once. A failed
				// read is only printed and the run goes on.
				Thread device = new Thread(() -> {
					try (InputStream in = new URL((String) url.get(source)).openStream()) {
						in.transferTo(OutputStream.nullOutputStream());
					} catch (IOException | IllegalAccessException e) {
						System.out.println("The player could not read its source: " + e);
					}
				});
				// As a daemon, a stalled stream cannot keep the JVM from exiting when the run
				// ends.
				device.setDaemon(true);
				device.start();
				return new ShadowMediaPlayer.MediaInfo();
			});

			// setup() takes the activity through create, start and resume, as a launch from the
			// launcher does.
			ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = mainController.get();
			waitForLists(main);
			System.out.println("== Main screen at start");
			printScreen(main);

			// A new private server entry, stored as the add dialog stores it; both of its
			// addresses lead to the stand-in.
			ServerInfo entry = ServerInfo.builder().setLastSeen(-1L)
					.setServerId(app.getConnectivityStatus(DaaperApplication.getAppState()).bssid)
					.setHost("127.0.0.1").setPort(share.getPort()).setPath("127.0.0.1").setDbVersion(share.getPort())
					.setLibraryName("").server;
			entry.setDisplayName(share.getName());
			app.dataModel.addServer(entry, 3);

			// Menu "Servers" opens the server list, which checks the server and the licence.
			shadowOf(main).clickMenuItem(R.id.menuServers);
			// The menu starts the list for a result. Its intent is kept so the result can be
			// delivered for it below.
			Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
			// The main screen is paused and stopped while the list is in front, as Android does.
			mainController.pause().stop();
			ActivityController<NFCDaapServerListActivity> listController = Robolectric.buildActivity(NFCDaapServerListActivity.class, listIntent).setup();
			DaapServerListActivity list = listController.get();
			waitFor("the server to be online", () -> list.servers.get(0).persistent);
			printList(list);

			ServerListScreen.row(list, 0).findViewById(R.id.loginSwitch).performClick();
			waitFor("the login", () -> list.servers.get(0).remote);
			printList(list);

			// The update button syncs the library; the sync stamps the server and asks it again:
			// no more updates are waiting.
			ServerListScreen.row(list, 0).findViewById(R.id.updateButton).performClick();
			waitFor("the library sync", () -> list.servers.get(0).expires != 0 && !list.servers.get(0).visible);
			printList(list);

			// Back closes the list: it rebuilds the library lists and answers the main screen.
			list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			waitFor("the list rebuild", list::isFinishing);
			// This keeps Android's order: the list is destroyed, main restarts, and the result is
			// delivered before onResume.
			listController.pause().stop().destroy();
			mainController.restart();
			shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
			mainController.resume();
			waitForLists(main);
			System.out.println("== Main screen after the sync");
			printScreen(main);

			// A tap on the first album (row 0 is the header) opens its songs in the song
			// selection panel.
			main.selectTab("Album");
			idle();
			ListView albums = ((ListFragment) main.getFragment("Album")).getListView();
			albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, albums.getAdapter().getItemId(1));
			waitForLists(main);
			System.out.println("== Song selection panel");
			printLines(main.findViewById(R.id.songListPanel));

			// Select all, then play: the album goes into the play queue and plays.
			main.findViewById(R.id.selectAllButton).performClick();
			main.findViewById(R.id.playSongListButton).performClick();
			main.findViewById(R.id.playerButton).performClick();
			TextView songName = (TextView) main.playerFragment.getView().findViewById(R.id.songName);
			// The name view counts as filled only once it shows something other than the product
			// name.
			waitFor("the song to play", () -> DaaperApplication.getPlayerState() > 0 && !songName.getText().toString().equals(main.getString(R.string.product_name)));
			waitForLists(main);
			System.out.println("== Main screen while playing");
			printScreen(main);
		} finally {
			backend.stop();
			share.stop();
		}
	}

	private static void printList(DaapServerListActivity list) {
		System.out.println("== Server list");
		printLines(list.findViewById(android.R.id.list));
	}

	private static void printScreen(MainActivity main) {
		for (String tab : main.tabs) {
			// A tab is marked shown when its index is the pager's current item. indexOf finds the
			// first match, so a repeated tab name marks only its first tab.
			System.out.println("Tab " + tab + (main.listPager.getCurrentItem() == main.tabs.indexOf(tab) ? " (shown)" : ""));
			printLines(main.getFragment(tab).getView());
		}
		System.out.println("Player panel" + (main.findViewById(R.id.playerPanel).isShown() ? " (shown)" : ""));
		printLines(main.playerFragment.getView());
	}

	private static void printLines(View view) {
		List<String> lines = new ArrayList<>();
		print(view, "  ", lines);
		for (String line : lines) {
			System.out.println(line);
		}
	}

	/** The texts a person sees: text views, and the rows of lists (an empty list shows none). */
	private static void print(View view, String indent, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ExpandableListView) {
			ExpandableListView list = (ExpandableListView) view;
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
				lines.add(indent + "- " + texts(adapter.getGroupView(g, false, null, list)));
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					lines.add(indent + "    " + texts(adapter.getChildView(g, c, false, null, list)));
				}
			}
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			for (int r = 0; adapter != null && r < adapter.getCount(); r++) {
				String row = texts(adapter.getView(r, null, list));
				if (!row.isEmpty()) {
					lines.add(indent + "- " + row);
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent, lines);
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() != 0) {
				lines.add(indent + text);
			}
		}
	}

	/**
	 * A row's texts are joined in view order, so a row with three texts gives "a | b | c".
	 */
	private static String texts(View row) {
		List<String> lines = new ArrayList<>();
		print(row, "", lines);
		return String.join(" | ", lines);
	}
}
