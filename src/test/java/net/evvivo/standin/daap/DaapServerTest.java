package net.evvivo.standin.daap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapFrameFactory;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DaapServerTest {

	private DaapServer server;

	@Before
	public void startServer() throws Exception {
		server = new DaapServer(new File("stubs/servers/data/daap"), 0, null, null);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
	}

	// the answer's frames in order, a container by its header only, as the app's parser reads them
	private List<DaapProtocolFrame> frames(String path) throws Exception {
		HttpURLConnection connection = get(path);
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/x-dmap-tagged", connection.getContentType());
		byte[] body;
		try (InputStream in = connection.getInputStream()) {
			body = in.readAllBytes();
		}
		List<DaapProtocolFrame> frames = new ArrayList<>();
		for (int offset = 0; offset < body.length;) {
			DaapProtocolFrame frame = DaapFrameFactory.createFrame();
			offset = frame.feed(body, offset, body.length - offset);
			assertTrue(frame.isFrameValid() && frame.isComplete());
			frames.add(frame);
		}
		return frames;
	}

	private static DaapProtocolFrame first(List<DaapProtocolFrame> frames, DaapCode code) {
		for (DaapProtocolFrame frame : frames) {
			if (frame.frameType == code.code) return frame;
		}
		throw new AssertionError("no " + code.codeString);
	}

	@Test
	public void answersServerInfoLoginAndDatabasesFromTheFolder() throws Exception {
		List<DaapProtocolFrame> info = frames("/server-info");
		assertEquals(DaapCode.msrv.code, info.get(0).frameType);
		DaapProtocolFrame name = first(info, DaapCode.minm);
		assertEquals("daap", name.readString(name.getContentLength()));

		List<DaapProtocolFrame> login = frames("/login");
		assertEquals(200, first(login, DaapCode.mstt).readInt32());
		long session = first(login, DaapCode.mlid).readUInt32();
		assertTrue(session > 0);

		assertEquals(403, get("/databases?session-id=" + (session + 1)).getResponseCode());
		List<DaapProtocolFrame> databases = frames("/databases?session-id=" + session);
		assertEquals(DaapCode.avdb.code, databases.get(0).frameType);
		assertEquals(1, first(databases, DaapCode.miid).readInt32());
		assertEquals(4, first(databases, DaapCode.mimc).readInt32());
	}
}
