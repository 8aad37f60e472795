package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Instrumentation;

import net.evvivo.daaper.model.LibraryFixture;
import net.evvivo.standin.billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The licence gate against the backend stand-in, which refuses every licence, and the purchase. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private ServerListScreen screen;
	private ActivityController<MainActivity> main;

	@After
	public void close() throws Exception {
		// Only the purchase test builds a main activity, so the other test leaves this null and
		// the guard skips it.
		if (main != null) main.pause().stop().destroy();
		screen.close();
	}

	@Test
	public void addingWaitsForTheLicenceAndUnpaidStopsAtTwoServers() throws Exception {
		screen = new ServerListScreen(false);
		// Two servers are stored before the list opens, so the unpaid limit is already reached
		// when adding is tried later.
		screen.addServer(screen.share.getPort(), "secret");
		screen.addServer(1, "other");
		DaapServerListActivity list = screen.open();

		// no account on the device: the licence cannot be asked for
		ShadowToast.reset();
		shadowOf(list).clickMenuItem(R.id.menuAddLocalServer);
		assertEquals(list.getString(R.string.awaiting_license_data), ShadowToast.getTextOfLatestToast());
		assertEquals("", screen.app.getUserAccount());

		// the user adds one and resets the list's account: it is picked, and asked for on return
		shadowOf(AccountManager.get(screen.app)).addAccount(ServerListScreen.ACCOUNT);
		shadowOf(list).clickMenuItem(R.id.menuResetAccount);
		assertEquals(ServerListScreen.ACCOUNT.name, screen.app.getUserAccount());
		screen.controller.pause().resume();
		// The key's presence is polled rather than its value, because an absent key and a stored
		// false would both read as false.
		ServerListScreen.waitFor("the licence check", () -> DaaperApplication.getAppState().hasValue("productOwned"));
		assertFalse(DaaperApplication.getAppState().getBoolean("productOwned"));

		ShadowToast.reset();
		shadowOf(list).clickMenuItem(R.id.menuAddPublicServer);
		assertEquals(list.getString(R.string.server_limit_reached), ShadowToast.getTextOfLatestToast());
		// The limit stops the add dialog from opening, not just its saving.
		assertNull(list.getSupportFragmentManager().findFragmentByTag("addDaapServerDialogFragment"));
	}

	@Test
	public void thePurchaseReachesTheStoreAndEndsUnpaid() throws Exception {
		screen = new ServerListScreen(true);
		Application app = screen.app;
		BillingService billing = BillingService.install(app);
		LibraryFixture.bindPlayerService(app);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();

		// menu "purchase": the licence is asked for, refused, and the store's buy screen opens
		shadowOf(activity).clickMenuItem(R.id.menuPurchase);
		// The one-element array lets the lambda keep what it polls; each call takes the next
		// started intent, so polling passes over any started before and ends at the one with
		// request code 3.
		ShadowActivity.IntentForResult[] started = { null };
		ServerListScreen.waitFor("the buy screen", () -> {
			started[0] = shadowOf(activity).getNextStartedActivityForResult();
			return started[0] != null && started[0].requestCode == 3;
		});
		ShadowActivity.IntentForResult buy = started[0];
		assertEquals(1, billing.getProducts().size());

		// the user backs out of it
		Instrumentation.ActivityResult result = billing.purchaseResult();
		shadowOf(activity).receiveResult(buy.intent, result.getResultCode(), result.getResultData());
		assertFalse(DaaperApplication.getAppState().getBoolean("productOwned"));
		assertNull(activity.billingHelper.iabHelper);
		// A fresh menu runs the activity's own create and prepare steps, so the item's visibility
		// reflects the state after the refused purchase.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menuPurchase).isVisible());
	}
}
