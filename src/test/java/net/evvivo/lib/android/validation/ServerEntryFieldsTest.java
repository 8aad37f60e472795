package net.evvivo.lib.android.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The server entry dialog as the server list shows it: OK runs FormValidator over its fields.
@RunWith(RobolectricTestRunner.class)
public class ServerEntryFieldsTest {
	private FragmentActivity activity;
	private AlertDialog dialog;

	@Before
	public void showDialog() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// a remembered external address, so the dialog does not look it up
		activity.getSharedPreferences("extAddress", 0).edit().putString("extAddress", "203.0.113.5").commit();
		new ServerEntryDialogFragment().show(activity.getSupportFragmentManager(), "addDaapServerDialogFragment");
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Enters the private entry's texts and presses OK; the error shown, null when accepted. */
	private String enter(String host, String port) throws InterruptedException {
		((EditText) dialog.findViewById(R.id.intHost)).setText(host);
		((EditText) dialog.findViewById(R.id.intPort)).setText(port);
		((EditText) dialog.findViewById(R.id.extPort)).setText("");
		((EditText) dialog.findViewById(R.id.password)).setText("");
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		long deadline = System.currentTimeMillis() + 10000;
		while (dialog.isShowing() && ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return dialog.isShowing() ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void rejectsEmptyRequiredFieldNonNumericPortAndNonLocalAddress() throws Exception {
		assertEquals("'Internal host' is required", enter("", "3689"));
		assertEquals("Unable to parse 'Internal port', '36x9'", enter("192.168.1.20", "36x9"));
		assertEquals("'Internal host' must be a local network address", enter("8.8.8.8", "3689"));
	}

	@Test
	public void acceptsGoodEntryAndStoresTheServer() throws Exception {
		assertNull(enter("192.168.1.20", "3689"));
		// the first server stored in this run's fresh database
		ServerInfo added = ((DaaperApplication) activity.getApplication()).dataModel.getServer(1);
		assertNotNull(added);
		assertEquals("192.168.1.20", added.host);
		assertEquals(3689, added.port);
		assertEquals("203.0.113.5", added.path);
	}
}
