/*
 * Drives the server list and the browse screen through Robolectric to check that mDNS discovery
 * finds a locally started DaapServer and that one can be added from it. browse() builds a fresh
 * list and clicks its browse item; on Wi-Fi that starts DaapServerBrowseActivity for a result,
 * which browser() builds after stopping the list and waits on until the share's row appears.
 * back() returns the other way: it waits for the browser to finish and release its Wi-Fi lock,
 * then restarts the list and hands it a cancelled result. The WifiManager shadow's active lock
 * count serves as the sign that discovery is running.
 */
package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;

import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Finding shares over mDNS (menu "browse" of the server list) and adding one. */
@RunWith(RobolectricTestRunner.class)
public class ServerBrowseTest {

	/**
	 * JUnit makes a new instance for each test method, so these fields are set up again for every
	 * test.
	 */
	private final DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private DaapServer share;
	/**
	 * Assigned only by browse(); stop() calls list.pause() without a null check, so each test must
	 * call browse() first.
	 */
	private ActivityController<DaapServerListActivity> list;

	@Before
	public void startList() {
		LibraryFixture.clearLibrary(app);
		// the licence is known (not owned), so the list asks for no account
		DaaperApplication.getAppState().putBoolean("productOwned", false);
	}

	@After
	public void stop() throws Exception {
		list.pause().stop().destroy();
		DaaperApplication.getAppState().remove("productOwned");
		// The share is started only by the Wi-Fi test and stays null in browsingIsRefusedOffWifi.
		if (share != null) share.stop();
	}

	/** Opens the list and picks its menu item "browse": the activity it starts, or null if it refused. */
	private Intent browse() {
		app.resetConnectivityStatus();
		// setup() runs the whole create, start and resume sequence, so the menu can be clicked at
		// once.
		list = Robolectric.buildActivity(DaapServerListActivity.class).setup();
		return pickBrowse();
	}

	private Intent pickBrowse() {
		shadowOf(list.get()).clickMenuItem(R.id.menuBrowse);
		// Null when the click started no activity, as happens off Wi-Fi, where the list shows a
		// toast instead.
		ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	/** The browser started over the list, once it lists the share. */
	private ActivityController<DaapServerBrowseActivity> browser(Intent intent) throws InterruptedException {
		assertEquals(DaapServerBrowseActivity.class.getName(), intent.getComponent().getClassName());
		// Stopped as Android would when another activity covers it; back() restarts it.
		list.pause().stop();
		ActivityController<DaapServerBrowseActivity> browser = Robolectric.buildActivity(DaapServerBrowseActivity.class, intent).setup();
		ListView servers = browser.get().findViewById(android.R.id.list);
		// Discovery reports services from other threads, so the row is polled for rather than read
		// once.
		assertTrue("the share is listed", LibraryFixture.await(() -> rowOfShare(servers) >= 0));
		return browser;
	}

	/** The browser's row of the share this test started, or -1. */
	private int rowOfShare(ListView servers) {
		// Matched by port because the share was started on port 0 and got a free port from the
		// system; other services on the network may be listed too.
		for (int i = 0; i < servers.getAdapter().getCount(); i++) {
			if (((ServerInfo) servers.getAdapter().getItem(i)).port == share.getPort()) return i;
		}
		return -1;
	}

	/** Back from the browser to the list, once it has released discovery. */
	private void back(ActivityController<DaapServerBrowseActivity> browser, Intent intent) throws InterruptedException {
		// Both waits are needed because the browser finishes and gives up its lock asynchronously.
		assertTrue("the browser closes", LibraryFixture.await(browser.get()::isFinishing));
		assertTrue("discovery released", LibraryFixture.await(() -> shadowOf(wifi).getActiveLockCount() == 0));
		browser.pause().stop().destroy();
		list.restart();
		// The result is RESULT_CANCELED even after an addition, so the server counts checked
		// afterwards come from what the list shows, not from data carried in the result.
		shadowOf(list.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
		list.resume();
	}

	@Test
	public void findsTheShareOverMdnsAndAddsItThroughTheEntryDialog() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; "secret" is the password the dialog must
		// supply.
		share = new DaapServer(new File("stubs/servers/data/daap"), 0, "secret", loopback);
		share.start();
		// on Wi-Fi, with this machine's loopback as the Wi-Fi address
		LibraryFixture.connectWifi(app);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(loopback);
		// This BSSID is what the saved row holds in its home_network column, as the query below
		// checks.
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		app.getSharedPreferences("extAddress", 0).edit().putString("extAddress", "203.0.113.5").commit();

		Intent intent = browse();
		ActivityController<DaapServerBrowseActivity> browser = browser(intent);
		ListView servers = browser.get().findViewById(android.R.id.list);
		int row = rowOfShare(servers);
		ServerInfo found = (ServerInfo) servers.getAdapter().getItem(row);
		assertEquals(share.getName(), ((TextView) servers.getAdapter().getView(row, null, servers)).getText().toString());
		assertEquals("127.0.0.1:" + share.getPort(), found.host + ":" + found.port);
		assertTrue("TXT Password=true", found.local);

		// tapped, it opens the entry dialog with its internal address locked
		shadowOf(servers).performItemClick(row);
		// Idling the main looper lets the item click commit the dialog fragment and show its
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) browser.get().getSupportFragmentManager()
				.findFragmentByTag("addDaapServerDialogFragment")).getDialog();
		EditText intHost = dialog.findViewById(R.id.intHost), intPort = dialog.findViewById(R.id.intPort);
		assertEquals("127.0.0.1:" + share.getPort(), intHost.getText() + ":" + intPort.getText());
		assertFalse("the internal address is locked", intHost.isFocusable() || intPort.isFocusable());
		((EditText) dialog.findViewById(R.id.password)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		back(browser, intent);
		assertEquals(1, list.get().servers.size());
		assertEquals(share.getName(), list.get().servers.get(0).displayName);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("daaper").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select display_name, host_name, port, password_required, home_network from daap_server", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(share.getName() + "|127.0.0.1|" + share.getPort() + "|1|00:11:22:33:44:55",
					c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getString(4));
			assertFalse(c.moveToNext());
		} finally {
			db.close();
		}

		// browsing again and leaving with Back adds nothing
		intent = pickBrowse();
		browser = browser(intent);
		// a service that never answers is looked up off the thread that reports it
		long added = System.currentTimeMillis();
		// A service event named "gone" with no service info; the jmdns field is cast because
		// ServiceEventImpl takes a JmDNSImpl. Timing the call shows that it returns without
		// waiting on a lookup.
		browser.get().listener.serviceAdded(new ServiceEventImpl((JmDNSImpl) browser.get().jmdns, "_daap._tcp.local.", "gone", null));
		assertTrue("the lookup holds up discovery", System.currentTimeMillis() - added < 1000);
		// the screen left for a while: discovery is released, and started again on return
		browser.pause().stop();
		assertTrue("discovery released", LibraryFixture.await(() -> shadowOf(wifi).getActiveLockCount() == 0));
		browser.restart().start().resume();
		// After a full restart, exactly one lock is held again.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		// Leaving with Back must not save anything, so the server count stays at 1.
		browser.get().onBackPressed();
		back(browser, intent);
		assertEquals(1, list.get().servers.size());
	}

	@Test
	public void browsingIsRefusedOffWifi() {
		// Cleared first, so the toast read below can only come from this browse attempt.
		ShadowToast.reset();
		// This test never connects Wi-Fi, so the list refuses to start the browser.
		assertNull(browse());
		assertEquals(app.getString(R.string.this_option_is_available_on_wifi_only), ShadowToast.getTextOfLatestToast());
	}
}
