/*
 * Checks that playback can be driven from outside the player panel. It covers the buttons of
 * notification id 1, media button broadcasts sent straight to
 * MediaPlayerController.BluetoothMediaControlReceiver, and the phone's call state. Each test
 * builds its own LibraryScreen and starts the first album with play. Progress is then checked
 * through DaaperApplication.getPlayerState and, in playing, the navigator's track id. Before
 * closing the screen, close removes the phoneState entry, which one test causes the app to store.
 */
package net.evvivo.daaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import net.evvivo.daaper.controller.MediaPlayerController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

// Playing from outside the player panel: the playback notification's buttons, the media buttons
// (a headset's, or a car's over Bluetooth) the media session hands on, and a phone call.
@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest {
	/**
	 * Set by each test itself, because one test grants a permission before opening the screen.
	 */
	private LibraryScreen screen;

	@After
	public void close() throws Exception {
		// the app's store outlives the test
		DaaperApplication.getAppState().remove("phoneState");
		screen.close();
	}

	@Test
	public void notificationAndMediaButtonsDriveThePlayer() throws Exception {
		screen = new LibraryScreen(true);
		MainActivity main = screen.open();
		play(main);
		Notification notification = notification();
		assertEquals("Ada Tone", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Morning", notification.extras.getString(Notification.EXTRA_TEXT));
		// Action 0 steps back, action 1 toggles pause, and action 2 steps forward, as the sends
		// that follow show.
		assertEquals(3, notification.actions.length);

		notification.actions[2].actionIntent.send();
		playing(2);
		// The notification is read again after each change, so the actions and icon checked are
		// the current ones.
		notification().actions[1].actionIntent.send();
		LibraryScreen.idle();
		assertEquals(5, DaaperApplication.getPlayerState());
		// While paused, the middle action shows the play arrow.
		assertEquals(R.drawable.ic_play_arrow_white_24dp, notification().actions[1].getIcon().getResId());
		notification().actions[1].actionIntent.send();
		LibraryScreen.idle();
		assertEquals(4, DaaperApplication.getPlayerState());
		notification().actions[0].actionIntent.send();
		playing(1);

		// a headset's or a car's buttons
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		playing(2);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		playing(1);
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(5, DaaperApplication.getPlayerState());
		// KEYCODE_HEADSETHOOK toggles the same way as play/pause, moving from state 5 back to 4.
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertEquals(4, DaaperApplication.getPlayerState());
		mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(0, DaaperApplication.getPlayerState());
		// Stopping sets state 0 and leaves no notification with id 1.
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void playbackWaitsWhileACallIsInProgress() throws Exception {
		screen = new LibraryScreen(true);
		// the user granted the phone state the app asks for
		shadowOf(screen.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = screen.open();
		TelephonyManager phone = (TelephonyManager) screen.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The call is already in progress before the song starts.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		play(main);
		LibraryScreen.waitFor("the song to be ready", () -> DaaperApplication.getPlayerState() == 5);
		// During the call, the song is prepared but not started.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getState());

		// the call is over: the song plays
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		main.playerFragment.getView().findViewById(R.id.play_pause).performClick();
		assertEquals(4, DaaperApplication.getPlayerState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.app.mediaPlayer.playerService.mediaPlayer).getState());
	}

	private void play(MainActivity main) throws InterruptedException {
		// Taps the first row of the Album tab, then plays its song list.
		screen.tap("Album", 0);
		main.findViewById(R.id.playSongListButton).performClick();
		LibraryScreen.idle();
	}

	private void playing(int song) throws InterruptedException {
		// Both conditions must hold, so a state of 4 left over from the previous song does not
		// count.
		LibraryScreen.waitFor("song " + song + " to play", () -> DaaperApplication.getPlayerState() == 4
				&& screen.app.playerController.navigator.getTrackId() == song);
	}

	private NotificationManager notifications() {
		return (NotificationManager) screen.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification() {
		return shadowOf(notifications()).getNotification(1);
	}

	/** A media button pressed: the system hands it to the media session's receiver. */
	private void mediaButton(int key) {
		// setClass delivers the broadcast only to this receiver; the KeyEvent carries only
		// ACTION_DOWN, with no matching release.
		screen.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(screen.app, MediaPlayerController.BluetoothMediaControlReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		LibraryScreen.idle();
	}
}
