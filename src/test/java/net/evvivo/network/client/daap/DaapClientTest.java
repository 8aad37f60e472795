package net.evvivo.network.client.daap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.evvivo.daaper.service.ServerRequests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server check and login through ServerRequests, as the server list runs them. */
@RunWith(RobolectricTestRunner.class)
public class DaapClientTest {

	private StandIn standIn;

	@After
	public void stopServer() throws Exception {
		standIn.stop();
	}

	@Test
	public void checkReadsTheServerInfo() throws Exception {
		standIn = new StandIn(null, false, null);
		StandIn.Callback callback = new StandIn.Callback();
		new ServerRequests(StandIn.app(), StandIn.app().serviceManager).checkServer(standIn.info, callback, false, false);
		// 2: online; the name the server reports replaces the typed one
		assertEquals(List.of(2), callback.await());
		assertTrue(standIn.info.persistent);
		assertEquals(standIn.server.getName(), standIn.info.displayName);
	}

	@Test
	public void loginSendsThePasswordOnlyInAnswerToA401() throws Exception {
		standIn = new StandIn("secret", false, "secret");
		// 5: logged in, with the session id the server gave
		assertEquals(List.of(5), standIn.login());
		assertTrue(standIn.info.remote);
		// createdTime holds the session id, and proxy URLs send it as session-id.
		assertNotEquals(0, standIn.info.createdTime);
		// no credentials before the server's challenge, though the server would take them
		assertEquals(List.of("GET /login 401", "GET /login 200"), standIn.server.getLog());
		standIn.stop();

		// The same login must also succeed with the second flag set.
		standIn = new StandIn("secret", true, "secret");
		assertEquals(List.of(5), standIn.login());
		assertTrue(standIn.info.remote);
	}

	@Test
	public void loginIsRefusedWithAWrongPassword() throws Exception {
		standIn = new StandIn("secret", false, "wrong");
		// 4: invalid password
		assertEquals(List.of(4), standIn.login());
		assertFalse(standIn.info.remote);
		// A refused login leaves no session id.
		assertEquals(0, standIn.info.createdTime);
	}
}
