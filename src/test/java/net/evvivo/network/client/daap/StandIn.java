package net.evvivo.network.client.daap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.standin.daap.DaapServer;

import org.robolectric.RuntimeEnvironment;

/** The DAAP stand-in on the sample folder, added to the app's servers as a user types it in. */
final class StandIn {

	/**
	 * The sample folder path is relative, so it only resolves when the tests run from the project
	 * directory.
	 */
	static final File FOLDER = new File("stubs/servers/data/daap");

	final DaapServer server;
	final ServerInfo info;

	StandIn(String password, boolean digestOnly, String typedPassword) throws Exception {
		server = new DaapServer(FOLDER, 0, password, null);
		server.setDigestOnly(digestOnly);
		server.start();
		// the same address inside and outside the home network
		info = ServerInfo.builder().setHost("127.0.0.1").setPort(server.getPort()).setPath("127.0.0.1")
				.setDbVersion(server.getPort()).setLibraryName(typedPassword).setDisplayName("typed name")
				.setServerId("home").server;
		// Fails the setup at once if the data model refuses the server.
		assertTrue(app().dataModel.addServer(info, 1));
	}

	static DaaperApplication app() {
		return (DaaperApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done holds; background requests post their answers to it. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Thirty seconds at most, then an AssertionError names what was awaited instead of the
		// test hanging.
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
			// Answers posted to the main looper run only here, on the test thread; the sleep gives
			// the background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The state codes the callback receives for one request, once its message has ended. */
	static final class Callback extends ServerRequests.DefaultServerCallback {
		final List<Integer> states = new ArrayList<>();
		boolean ended;

		@Override
		public void onStatusChanged(int state) {
			states.add(state);
		}

		@Override
		public void onHide() {
			ended = true;
		}

		/**
		 * Returns the same list the callback keeps filling, in the order the states came.
		 */
		List<Integer> await() throws InterruptedException {
			StandIn.await("the end of the answer", () -> ended);
			return states;
		}
	}

	List<Integer> login() throws InterruptedException {
		Callback callback = new Callback();
		new ServerRequests(app(), app().serviceManager).login(info, callback, false);
		return callback.await();
	}

	void stop() throws Exception {
		server.stop();
	}
}
