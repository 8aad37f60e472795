package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.evvivo.daaper.auth.UpnpRequest;
import net.evvivo.standin.upnp.UpnpHelper;
import net.evvivo.standin.web.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server row's "Internet access": the port-mapping dialog asks the helper utility on the share's
 * host (port 4231) for the mapping of the server's external port and has the port checker try it.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetAccessTest {

	private ServerListScreen screen;
	/** The share's host: the run's own loopback address (where the web host names lead). */
	private InetAddress host;
	private WebServer web;
	private UpnpHelper helper;

	@Before
	public void openList() throws Exception {
		screen = new ServerListScreen(false);
		// The server is stored at this address, so the helper and stub web server started on it
		// are the ones the dialog reaches.
		host = InetAddress.getByName("www.canyouseeme.org");
		screen.addServer(host.getHostAddress(), screen.share.getPort(), "secret");
		screen.open();
	}

	@After
	public void close() throws Exception {
		screen.close();
		if (web != null) web.stop();
		if (helper != null) helper.stop();
	}

	@Test
	public void addsAMappingSeesThePortReachableAndRemovesIt() throws Exception {
		web = new WebServer(new File("stubs/servers/data/web"));
		web.start();
		helper = new UpnpHelper(host, UpnpHelper.PORT);
		helper.start();

		AlertDialog dialog = internetAccess();
		// The text the dialog shows: progress message, then ticked boxes, then offered buttons,
		// joined by " | ".
		assertEquals("Internet access utility found | Add port mapping", shows(dialog));
		assertEquals("Internet access utility found | Port mapping exists | Reachable from the Internet | Remove port mapping",
				press(dialog, R.id.addButton));

		// opened again, it finds the mapping
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog = internetAccess();
		assertEquals("Internet access utility found | Port mapping exists | Reachable from the Internet | Remove port mapping", shows(dialog));
		assertEquals("Internet access utility found | Add port mapping", press(dialog, R.id.removeButton));
	}

	@Test
	public void tellsWhenTheHelperIsMissingOrTheRouterRefusesTheMapping() throws Exception {
		AlertDialog dialog = internetAccess();
		assertEquals("Internet Access Utility is not found", shows(dialog));

		helper = new UpnpHelper(host, UpnpHelper.PORT);
		helper.start();
		// the router already sends the server's external port to another port
		new UpnpRequest("map", screen.share.getPort(), host.getHostAddress(), 1).execute();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		dialog = internetAccess();
		assertEquals("Internet access utility found | Add port mapping", shows(dialog));
		// After a failure the progress line stays up with the error, only its spinner hidden.
		assertEquals("Operation failed. code 500 | Internet access utility found | Add port mapping", press(dialog, R.id.addButton));
	}

	/** Once a dialog closed, picks the first row's "Internet access" and waits for the dialog's checks. */
	private AlertDialog internetAccess() throws InterruptedException {
		ServerListScreen.waitFor("the last dialog to close", () -> shown() == null);
		screen.rowMenu(0, R.string.internet_access);
		ServerListScreen.waitFor("the Internet access dialog", () -> shown() != null);
		AlertDialog dialog = shown();
		ServerListScreen.waitFor("the checks", () -> done(dialog));
		return dialog;
	}

	private AlertDialog shown() {
		DialogFragment fragment = (DialogFragment) screen.list.getSupportFragmentManager().findFragmentByTag("portMappingDialogFragment");
		// The fragment can outlive its dismissed dialog, so only a showing dialog counts.
		return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : (AlertDialog) fragment.getDialog();
	}

	/** Presses the button and waits for the checks; what the dialog shows then. */
	private static String press(AlertDialog dialog, int button) throws InterruptedException {
		dialog.findViewById(button).performClick();
		ServerListScreen.waitFor("the checks", () -> done(dialog));
		return shows(dialog);
	}

	/** The progress line is gone once all went well, its spinner once a step failed. */
	private static boolean done(AlertDialog dialog) {
		// Either state ends the wait; waiting only for the line to go would hang after a failure.
		return !visible(dialog, R.id.progressLayout) || !visible(dialog, R.id.progressBar);
	}

	/** The progress message while it shows, the ticked boxes and the buttons offered. */
	private static String shows(AlertDialog dialog) {
		List<CharSequence> shown = new ArrayList<>();
		if (visible(dialog, R.id.progressLayout)) shown.add(((TextView) dialog.findViewById(R.id.progressTextView)).getText());
		for (int id : new int[] { R.id.checkBox0, R.id.checkBox1, R.id.checkBox2 }) {
			CheckBox box = (CheckBox) dialog.findViewById(id);
			if (box.isChecked()) shown.add(box.getText());
		}
		for (int id : new int[] { R.id.addButton, R.id.removeButton }) {
			if (visible(dialog, id)) shown.add(((TextView) dialog.findViewById(id)).getText());
		}
		return String.join(" | ", shown);
	}

	private static boolean visible(AlertDialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
