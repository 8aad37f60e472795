/*
 * Tests of the main activity on its own: switching between its five tabs and opening the player
 * panel, and a round trip through the server list that shows the library it synced. Before each
 * test the player service is bound so the activity can connect during setup, and after each the
 * activity is ended as Android ends it. The round trip adds a server entry straight to the data
 * model, follows the intent the Servers menu starts into a real server list activity, logs in and
 * updates there, backs out, and then replays the list's result into the main activity before
 * counting each tab's rows.
 */
package net.evvivo.daaper;

import static net.evvivo.daaper.LibraryScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.standin.daap.DaapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by each test and ended by the teardown below.
	 */
	private ActivityController<MainActivity> mainController;

	@Before
	public void bindPlayerService() {
		// Android binds the player service to the binder its onBind returns.
		LibraryFixture.bindPlayerService(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startsAndSwitchesBetweenItsTabs() {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = mainController.get();
		idle();
		assertEquals(Arrays.asList("Artist", "Album", "Songs", "Playlists", "Play Queue"), activity.tabs);
		// Each of the five tabs is visited once, out of its own order, so some switches jump
		// across pages that are not next to each other.
		for (int i : new int[] { 4, 1, 3, 0, 2 }) {
			String tab = activity.tabs.get(i);
			activity.listPager.setCurrentItem(i);
			idle();
			Fragment fragment = activity.getFragment(tab);
			// The pager's title for the current page must name the tab, and that tab's fragment
			// must be resumed and visible.
			assertEquals(tab, activity.listPager.getAdapter().getPageTitle(activity.listPager.getCurrentItem()));
			assertTrue(tab, fragment.isResumed() && fragment.getView().isShown());
		}

		// The player button opens the player panel over the tabs.
		activity.findViewById(R.id.playerButton).performClick();
		idle();
		assertTrue(activity.playerFragment.getView().isShown());
	}

	@Test
	public void showsTheLibraryItsServerListSynced() throws Exception {
		DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
		share.start();
		try {
			mainController = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = mainController.get();
			idle();
			DaaperApplication app = main.application;
			ServerInfo entry = ServerInfo.builder().setLastSeen(-1L).setServerId("").setHost("127.0.0.1").setPort(share.getPort())
					.setPath("127.0.0.1").setDbVersion(share.getPort()).setLibraryName("").server;
			entry.setDisplayName(share.getName());
			app.dataModel.addServer(entry, 3);

			// Servers: log in, update, back.
			shadowOf(main).clickMenuItem(R.id.menuServers);
			Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(NFCDaapServerListActivity.class.getName(), listIntent.getComponent().getClassName());
			// The main screen is paused and stopped as it is when the list covers it.
			mainController.pause().stop();
			ActivityController<NFCDaapServerListActivity> listController = Robolectric.buildActivity(NFCDaapServerListActivity.class, listIntent).setup();
			DaapServerListActivity list = listController.get();
			ServerInfo server = list.servers.get(0);
			// Each wait polls a field of the list's own entry, which background work updates
			// through the main looper: online, then logged in, then synced.
			LibraryScreen.waitFor("the server to be online", () -> server.persistent);
			ServerListScreen.row(list, 0).findViewById(R.id.loginSwitch).performClick();
			LibraryScreen.waitFor("the login", () -> server.remote);
			ServerListScreen.row(list, 0).findViewById(R.id.updateButton).performClick();
			LibraryScreen.waitFor("the library sync", () -> server.expires != 0 && !server.visible);
			// The back key rebuilds the lists before the activity finishes, so the wait ends only
			// once isFinishing holds.
			list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			LibraryScreen.waitFor("the list rebuild", list::isFinishing);
			listController.pause().stop().destroy();
			assertEquals(2, shadowOf(list).getResultCode());

			// Restart, result and then resume follow Android's order, so the result code 2 is
			// handled before the screen resumes.
			mainController.restart();
			shadowOf(main).receiveResult(listIntent, 2, null);
			mainController.resume();
			LibraryScreen.waitForLists(main);
			assertEquals(2, ((ListFragment) main.getFragment("Artist")).getListAdapter().getCount());
			assertEquals(2, ((ListFragment) main.getFragment("Album")).getListAdapter().getCount());
			assertEquals(4, ((ListFragment) main.getFragment("Songs")).getListAdapter().getCount());
			assertEquals(4, ((ListFragment) main.getFragment("Playlists")).getListAdapter().getCount());
		} finally {
			// The share is stopped even when a step fails, as it runs outside the activity.
			share.stop();
		}
	}

	/** The app's store lives as long as the process: the screen ends as Android ends it. */
	@After
	public void closeMainActivity() {
		mainController.pause().stop().destroy();
	}
}
