package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import net.evvivo.daaper.barcode.capture.BarcodeCaptureActivity;
import net.evvivo.daaper.barcode.capture.ui.CameraSourcePreview;
import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.util.DialogUtils;
import net.glxn.qrgen.android.QRCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Guest servers: a shared server handed to another device by QR code or NFC, its password sealed
 * for the maker's backend (the stand-in opens it), and its share period.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestServerTest {
	/**
	 * Columns compared before and after a share, so a guest must keep the addresses the sharer
	 * stored for the server.
	 */
	private static final String ADDRESSES = "host_name, port, external_host_name, external_port";

	private ServerListScreen screen;
	private LibraryScreen library;

	@After
	public void close() throws Exception {
		// Each test opens only one of the two screens, so either may still be null here.
		if (screen != null) screen.close();
		if (library != null) library.close();
	}

	@Test
	public void qrCodeOfASharedServerIsImportedAsAGuestWithinTheServerLimit() throws Exception {
		screen = new ServerListScreen(true);
		ServerInfo server = screen.addServer(screen.share.getPort(), "secret");
		DaapServerListActivity list = screen.openLicensed();
		// The QR item is looked for only once the server is known online, so its absence below
		// comes from the shared switch being off.
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);
		// only a shared server offers its QR code
		screen.row(0).findViewById(R.id.dotsMenu).performClick();
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) assertNotEquals(list.getString(R.string.share_by_qr_code), items.getItem(i));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		screen.row(0).findViewById(R.id.sharedSwitch).performClick();
		// Read after the shared switch is on, since sharing may change the stored addresses.
		String addresses = screen.stored(server, ADDRESSES);
		// Taken before the code is made, as the lower bound of the expiry checked below.
		long shared = System.currentTimeMillis();
		screen.rowMenu(0, R.string.share_by_qr_code);
		Bitmap code = ((BitmapDrawable) ((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable()).getBitmap();

		// another device, unpaid and holding two other servers, scans the code: one too many
		screen.controller.pause().stop().destroy();
		LibraryFixture.clearLibrary(screen.app);
		screen.addServer(1, "other");
		ServerInfo other = screen.addServer(2, "other");
		ShadowToast.reset();
		// With two servers stored, a third is refused on this unpaid list: nothing is added.
		DaapServerListActivity receiver = scan(code);
		ServerListScreen.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(receiver.getString(R.string.server_limit_reached), ShadowToast.getTextOfLatestToast());
		assertEquals(2, receiver.servers.size());

		// without one of them, the code adds the server as a guest
		screen.app.dataModel.deleteServer(other);
		// One server is left, so the guest makes two and fits under the limit.
		ServerInfo guest = receive(scan(code));
		assertEquals(addresses, screen.stored(guest, ADDRESSES));
		long expiry = Long.parseLong(screen.stored(guest, "expiration"));
		// The share period is three days from when the code was made, so the expiry lies between
		// three days after the share and three days after now.
		assertTrue(expiry >= shared + TimeUnit.DAYS.toMillis(3) && expiry <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
		// its password is kept sealed for the backend
		assertNotEquals("secret", guest.libraryName);
		logIn(guest);

		// scanned again, with two servers stored, the code updates the guest: sealed anew
		ShadowToast.reset();
		DaapServerListActivity again = scan(code);
		// A fresh seal gives a different stored password, so the update shows as the stored value
		// differing from the first import's; a toast would mean a refusal.
		ServerListScreen.waitFor("the update", () -> ShadowToast.getTextOfLatestToast() != null
				|| !guest.libraryName.equals(screen.app.dataModel.getServer(guest.lastSeen).libraryName));
		// Updating a guest already stored does not count against the limit, even with two servers
		// stored.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(2, again.servers.size());
	}

	@Test
	public void aDamagedQrCodeIsRefused() throws Exception {
		screen = new ServerListScreen(true);
		ShadowToast.reset();
		scan(QRCode.from("https://example.org/").withSize(200, 200).bitmap());
		assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
		// two bytes, shorter than the frame's marker
		ShadowToast.reset();
		scan(QRCode.from("AQI=").withSize(200, 200).bitmap());
		assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());

		// the frame's marker and key id, but a block the key never made: the backend refuses it
		byte[] frame = ByteBuffer.allocate(12 + 256).putInt(-889274713).putLong(1).array();
		DaapServerListActivity list = scan(QRCode.from(Base64.encodeToString(frame, Base64.DEFAULT)).withSize(200, 200).bitmap());
		ServerListScreen.waitFor("the refusal", () -> "Error importing servers".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list.servers.isEmpty());
	}

	@Test
	public void nfcSendsTheSharedServersAndTheReceiverAddsThemAsGuests() throws Exception {
		screen = new ServerListScreen(true);
		// both devices have NFC
		shadowOf(screen.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ServerInfo server = screen.addServer(screen.share.getPort(), "secret");
		NFCDaapServerListActivity list = screen.open();
		ServerListScreen.waitFor("the server online", () -> list.servers.get(0).persistent);
		screen.row(0).findViewById(R.id.sharedSwitch).performClick();
		String addresses = screen.stored(server, ADDRESSES);

		// the devices touch: the adapter asks the list for its message
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(list);
		// Five records, in the layout receiveNfc builds: text, IV, wrapped key, key id and
		// application record.
		NdefMessage message = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
		assertEquals(5, message.getRecords().length);

		// the other device, without the server, is started by the message
		screen.controller.pause().stop().destroy();
		LibraryFixture.clearLibrary(screen.app);
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(screen.app, NFCDaapServerListActivity.class)
				.setType("application/net.evvivo.daaper.server").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		NFCDaapServerListActivity receiver = screen.open(NFCDaapServerListActivity.class, discovered);
		// Waits on the message text, since the wait dialog shown before it is an alert dialog too.
		ServerListScreen.waitFor("the servers received", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Servers received".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ServerInfo guest = receive(receiver);
		assertEquals(addresses, screen.stored(guest, ADDRESSES));
		logIn(guest);
	}

	@Test
	public void anNfcListOfNoServerOrThatCannotBeReadClosesTheWaitDialog() throws Exception {
		screen = new ServerListScreen(true);
		// a list of no server: nothing is added, and the wait for the backend ends
		NFCDaapServerListActivity receiver = receiveNfc("{\"serverCount\":0,\"expiration\":0}");
		assertTrue(receiver.servers.isEmpty());
		// a list that is no JSON once opened: refused
		ShadowToast.reset();
		receiveNfc("not a list");
		assertEquals("Error importing servers", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the list as an NFC message with this text starts it, sealed as the sender seals it;
	 * the list, once its wait for the backend has ended.
	 */
	private NFCDaapServerListActivity receiveNfc(String list) throws Exception {
		// Only one list may run; a list left open by an earlier call is closed first.
		if (screen.controller != null && !screen.list.isDestroyed()) {
			screen.controller.pause().stop().destroy();
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey key = generator.generateKey();
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		aes.init(Cipher.ENCRYPT_MODE, key);
		byte[] text = aes.doFinal(list.getBytes());
		// Sealed with the highest key id the app holds, the key a sender uses, so the backend can
		// open it.
		SortedMap<Long, PublicKey> keys = DialogUtils.loadPublicKeys(screen.app, "keys/serverKeys");
		Cipher rsa = DaapServerListActivity.newRsaCipher();
		rsa.init(Cipher.WRAP_MODE, keys.get(keys.lastKey()));
		String type = "application/net.evvivo.daaper.server";
		// A fresh AES key seals the text; the key goes wrapped for the backend, with the id of the
		// key that wrapped it as 8 bytes.
		NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createMime(type, text), NdefRecord.createMime(type, aes.getIV()),
				NdefRecord.createMime(type, rsa.wrap(key)), NdefRecord.createMime(type, ByteBuffer.allocate(8).putLong(keys.lastKey()).array()),
				NdefRecord.createApplicationRecord("net.evvivo.daaper") });
		Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(screen.app, NFCDaapServerListActivity.class)
				.setType(type).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		// Dialogs shown earlier stay in the shadow list, so only one beyond this count is the wait
		// dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		NFCDaapServerListActivity receiver = screen.open(NFCDaapServerListActivity.class, discovered);
		ServerListScreen.waitFor("the wait dialog", () -> ShadowDialog.getShownDialogs().size() > shown);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		// The list closes the wait dialog whether the import succeeded, was empty or failed.
		ServerListScreen.waitFor("the wait dialog closed", () -> !wait.isShowing());
		return receiver;
	}

	@Test
	public void aGuestsPasswordIsOpenedByTheBackendToLogIn() throws Exception {
		screen = new ServerListScreen(true);
		ServerInfo guest = addGuest(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));
		// the list opens each guest's password at the backend, then logs the guests in
		NFCDaapServerListActivity list = screen.open();
		ServerListScreen.waitFor("the guest logged in", () -> list.servers.get(0).remote);
		assertEquals("secret", screen.app.getCachedTitle(guest.lastSeen));
		assertEquals("Logged In", ((TextView) screen.row(0).findViewById(R.id.loginTextView)).getText().toString());
	}

	@Test
	public void anExpiredGuestIsNeitherCheckedNorLoggedIn() throws Exception {
		screen = new ServerListScreen(true);
		addGuest(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
		NFCDaapServerListActivity list = screen.open();
		// its password is opened, with its expiry; the check that follows asks the share nothing
		ServerListScreen.waitFor("the password opened", () -> screen.app.hasCachedTitle(list.servers.get(0).lastSeen));
		screen.row(0).findViewById(R.id.loginSwitch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.servers.get(0).remote);
		assertTrue(screen.share.getLog().isEmpty());
		assertEquals("Offline", ((TextView) screen.row(0).findViewById(R.id.onlineTextView)).getText().toString());
	}

	@Test
	public void anExpiredGuestsSongsAreNotPlayed() throws Exception {
		library = new LibraryScreen(true);
		// the share came as a guest, whose share period has ended since
		ServerInfo guest = library.server;
		// A size in the past marks the guest's share period as ended.
		guest.size = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
		library.app.dataModel.updateServer(guest);
		MainActivity main = library.open();
		ShadowToast.reset();
		library.tap("Album", 0);
		main.findViewById(R.id.playSongListButton).performClick();
		LibraryScreen.waitFor("the refusal", () -> "Server expired".equals(ShadowToast.getTextOfLatestToast()));
		// the device's player was given nothing to play
		assertNull(shadowOf(library.app.mediaPlayer.playerService.mediaPlayer).getDataSource());
	}

	/**
	 * A guest as an import stores it, in view: its password sealed with its expiry by the list,
	 * for the backend.
	 */
	private ServerInfo addGuest(long expiry) throws Exception {
		DaapServerListActivity list = screen.openLicensed();
		Cipher cipher = DaapServerListActivity.newRsaCipher();
		// The newest server key, as the list itself seals with.
		cipher.init(Cipher.ENCRYPT_MODE, list.serverKeys.get(list.serverKeys.lastKey()));
		// The expiry is sealed with the password, so the backend returns it along with the opened
		// password.
		String password = list.encryptSecret(cipher, "secret", expiry);
		// Closed so the next open reads the guest from storage.
		screen.controller.pause().stop().destroy();
		int port = screen.share.getPort();
		ServerInfo guest = ServerInfo.builder().setLastSeen(-1L).setServerId(screen.app.getConnectivityStatus(DaaperApplication.getAppState()).bssid)
				.setHost("127.0.0.1").setPort(port).setPath("127.0.0.1").setDbVersion(port)
				.setLibraryName(password).setDisplayName("guest").setHidden(true).setSize(expiry).server;
		screen.app.dataModel.addServer(guest, 3);
		return guest;
	}

	/** The guest the list received, shown as such once checked online. */
	private ServerInfo receive(DaapServerListActivity list) throws InterruptedException {
		// Only a guest has a nonzero size, which holds its expiry; the other servers here have
		// zero.
		ServerListScreen.waitFor("the guest added", () -> list.servers.stream().anyMatch(server -> server.size != 0));
		ServerInfo guest = list.servers.stream().filter(server -> server.size != 0).findFirst().get();
		ServerListScreen.waitFor("the guest online", () -> guest.persistent);
		assertEquals("Guest", ((TextView) screen.row(list.servers.indexOf(guest)).findViewById(R.id.sharedTextView)).getText().toString());
		return guest;
	}

	/**
	 * The guest's login switch logs in to the share with the password it came with, in answer to the
	 * share's challenge.
	 */
	private void logIn(ServerInfo guest) throws InterruptedException {
		// Only requests after this count are checked, so the earlier online checks are left out.
		int requests = screen.share.getLog().size();
		screen.row(screen.list.servers.indexOf(guest)).findViewById(R.id.loginSwitch).performClick();
		ServerListScreen.waitFor("the login", () -> guest.remote);
		// The first request is refused with a challenge; the second carries the answer made from
		// the opened password.
		assertEquals(List.of("GET /login 401", "GET /login 200"), screen.share.getLog().subList(requests, requests + 2));
	}

	/**
	 * Opens the list to scan a code at once (extra launchQRScan); the scanner's camera sees this
	 * picture, and its answer goes back to the list.
	 */
	private DaapServerListActivity scan(Bitmap code) throws Exception {
		if (screen.controller != null && !screen.list.isDestroyed()) {
			screen.controller.pause().stop().destroy();
		}
		Intent intent = new Intent(screen.app, NFCDaapServerListActivity.class).putExtra("launchQRScan", true);
		DaapServerListActivity list = screen.open(NFCDaapServerListActivity.class, intent);
		ServerListScreen.waitFor("the scanner", () -> shadowOf(list).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult scanner = shadowOf(list).getNextStartedActivityForResult();
		// The scanner's answer is handed back below under the same intent and request code.
		assertEquals(1001, scanner.requestCode);

		ActivityController<BarcodeCaptureActivity> capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanner.intent).setup();
		CameraSourcePreview preview = (CameraSourcePreview) ((ViewGroup) capture.get().findViewById(android.R.id.content)).getChildAt(0);
		// the preview's surface comes up: the camera starts
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Called by hand on the fake holder; the camera starts and sets its preview size,
			// which frame() needs next.
			callback.surfaceCreated(surface.getHolder());
		}
		capture.get().onPreviewFrame(frame(code, preview.camera.previewSize), null);
		// One frame with a readable code is enough for the scanner to finish with its result.
		assertTrue(capture.get().isFinishing());
		shadowOf(list).receiveResult(scanner.intent, shadowOf(capture.get()).getResultCode(), shadowOf(capture.get()).getResultIntent());
		capture.pause().stop().destroy();
		return list;
	}

	/** The camera's frame (NV21) of a white page with this picture in its corner. */
	private static byte[] frame(Bitmap picture, Size size) {
		// NV21 is a full-size brightness plane, then a colour plane at half the size: 640×480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.getWidth() * size.getHeight() * 3 / 2];
		// 128 is the neutral value of the colour plane, so the frame has no tint; the brightness
		// plane is overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.getHeight(); y++) {
			for (int x = 0; x < size.getWidth(); x++) {
				// The picture sits in the top-left corner; everything outside it is white.
				int pixel = x < picture.getWidth() && y < picture.getHeight() ? picture.getPixel(x, y) : Color.WHITE;
				// black or white: its red is its brightness
				frame[y * size.getWidth() + x] = (byte) Color.red(pixel);
			}
		}
		return frame;
	}
}
