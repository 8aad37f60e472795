/*
 * Checks that an update progress dialog built on an activity that is already finishing still
 * writes each index status to the service store, drops that value once the status reaches 10, and
 * never shows a dialog.
 */
package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import net.evvivo.daaper.model.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateProgressDialogTest {

	/** An index refresh that outlives its screen runs to the end without a dialog. */
	@Test
	public void refreshOnAFinishingScreenShowsNoDialog() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The screen must be finishing before the dialog is built, because that is the case in
		// which no dialog may appear.
		screen.finish();
		AppServices store = AppServices.getInstance();
		UpdateProgressDialog progress = new UpdateProgressDialog(screen, store, 1);
		for (int status = 0; status < 10; status++) {
			progress.onIndexChanged(status);
			assertEquals(Integer.valueOf(status), store.getInteger("statusUpdateProgress"));
		}
		// Status 10 ends the refresh, so the stored progress is removed instead of being set.
		progress.onIndexChanged(10);
		assertFalse(store.hasValue("statusUpdateProgress"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
