package net.evvivo.daaper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.standin.backend.Backend;
import net.evvivo.standin.daap.DaapServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The server list as the main screen opens it, on Wi-Fi, with the DAAP stand-in (password "secret")
 * and the backend stand-in, which refuses the licence. The licence check reaches the backend with
 * the device's account, picked as the app does without Play services.
 */
final class ServerListScreen {
	static final Account ACCOUNT = new Account("listener@example.org", "com.google");

	final DaaperApplication app = (DaaperApplication) RuntimeEnvironment.getApplication();
	final DaapServer share = new DaapServer(new File("stubs/servers/data/daap"), 0, "secret", null);
	private final Backend backend = new Backend(new File("stubs/servers/data/backend"), 0);
	private final String backendSetting = System.getProperty("daaper.backend");
	ActivityController<? extends DaapServerListActivity> controller;
	DaapServerListActivity list;

	ServerListScreen(boolean withAccount) throws Exception {
		LibraryFixture.clearLibrary(app);
		DaaperApplication.getAppState().remove("productOwned");
		share.start();
		backend.start();
		System.setProperty("daaper.backend", "127.0.0.1:" + backend.getPort());
		shadowOf((Application) app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		if (withAccount) {
			shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
		}
		LibraryFixture.connectWifi(app);
		app.resetConnectivityStatus();
	}

	/** A typed-in private server on this machine's port, both addresses alike, in view. */
	ServerInfo addServer(int port, String password) {
		return addServer("127.0.0.1", port, password);
	}

	/** The same on this host, its internal and external address. */
	ServerInfo addServer(String host, int port, String password) {
		ServerInfo server = ServerInfo.builder().setLastSeen(-1L).setServerId(app.getConnectivityStatus(DaaperApplication.getAppState()).bssid)
				.setHost(host).setPort(port).setPath(host).setDbVersion(port)
				.setLibraryName(password).setDisplayName("typed name").setHidden(true).server;
		app.dataModel.addServer(server, 3);
		return server;
	}

	/** The server's row in the app's database: these columns, joined by "|"; null when none. */
	String stored(ServerInfo server, String columns) {
		List<String> rows = rows("select " + columns + " from daap_server where daap_server_id = ?", server);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The rows of a query on the server's rows in the app's database, columns joined by "|". */
	List<String> rows(String sql, ServerInfo server) {
		return LibraryFixture.rows(app, sql, server.lastSeen);
	}

	/** Opens the list the main menu opens; it checks every server and the licence. */
	NFCDaapServerListActivity open() {
		return open(NFCDaapServerListActivity.class, new Intent(app, NFCDaapServerListActivity.class));
	}

	/** Opens the list as this intent starts it: a received NFC message, a scan at once. */
	<T extends DaapServerListActivity> T open(Class<T> type, Intent intent) {
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		controller = started;
		list = started.get();
		return started.get();
	}

	/** Opens the list and waits for the licence: not owned, as the backend refuses it. */
	DaapServerListActivity openLicensed() throws InterruptedException {
		open();
		waitFor("the licence check", () -> DaaperApplication.getAppState().hasValue("productOwned"));
		return list;
	}

	/** The list row of the server at this position, laid out on a screen. */
	View row(int position) {
		return row(list, position);
	}

	static View row(DaapServerListActivity list, int position) {
		ViewGroup rows = (ViewGroup) list.findViewById(android.R.id.list);
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		return rows.getChildAt(position);
	}

	/** Opens the row's menu and picks the item with this label. */
	void rowMenu(int position, int label) {
		row(position).findViewById(R.id.dotsMenu).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (list.getString(label).equals(items.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		assertNotNull("no menu item " + list.getString(label), null);
	}

	/**
	 * Runs the main looper's tasks one at a time until done holds; answers from the stand-ins
	 * arrive on it from other threads.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				main.runOneTask();
			}
		}
	}

	/** Ends the screen as Android would, and the stand-ins: the app's store outlives the test. */
	void close() throws Exception {
		if (controller != null && !list.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		DaaperApplication.getAppState().remove("productOwned");
		share.stop();
		backend.stop();
		if (backendSetting == null) {
			System.clearProperty("daaper.backend");
		} else {
			System.setProperty("daaper.backend", backendSetting);
		}
	}
}
