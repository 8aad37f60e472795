/*
 * Posts and cancels the app's ongoing status-bar notifications: playback uses id 1 and downloads
 * use id 2. A single instance is created lazily through InstanceHolder from the registry's
 * application context. buildNotification adds previous, play/pause and next buttons plus media
 * styling only when a MediaSession is supplied. Each button sends a broadcast to the media control
 * receiver, and tapping the notification opens the main activity. Showing again under the same id
 * replaces the earlier notification, and each cancel method removes only its own id.
 */
package net.evvivo.daaper.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.support.v4.content.ContextCompat;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;

public final class PlaybackNotifier extends DaaperController {
    private PlaybackNotifier(DaaperApplication context) {
        super(context);
    }

    /**
     * The holder delays construction until INSTANCE is first read, which Java class initialisation
     * does once. ControllerRegistry.application is read at that moment.
     */
    public final static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        public final static PlaybackNotifier INSTANCE = new PlaybackNotifier(ControllerRegistry.application);
    }

    /**
     * Both the playback and download notifications use this intent, so tapping either one opens
     * MainActivity.
     */
    public final PendingIntent getContentIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * The three buttons share request code 0. Their PendingIntents stay distinct only because
     * their actions differ, since intent matching compares actions.
     */
    private PendingIntent buildActionIntent(String action) {
        Intent intent = new Intent(context, MediaPlayerController.BluetoothMediaControlReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    final Notification buildNotification(String artist, String songName, int playbackState, MediaSession mediaSession) {
        PendingIntent contentIntent = getContentIntent();

        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentIntent(contentIntent);

        // Notification.Builder setters return the same builder, so builder, notificationBuilder
        // and later actionBuilder all configure one object. The final build therefore includes
        // every setting.
        Notification.Builder builder = notificationBuilder.setSmallIcon(R.drawable.ic_stat_diapente_playing)
                .setContentTitle(artist)
                .setContentText(songName);

        builder.setShowWhen(false);
        builder.setOngoing(true);

        if (mediaSession != null) {
            // state 4 shows the pause icon, every other state the play icon
            int playPause = playbackState == 4 ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp;

            Notification.Builder actionBuilder = notificationBuilder
                    .addAction(R.drawable.ic_skip_previous_white_24dp, "Previous", buildActionIntent("mpc_prev"))
                    .addAction(playPause, "Pause", buildActionIntent("mpc_pause"))
                    .addAction(R.drawable.ic_skip_next_white_24dp, "Next", buildActionIntent("mpc_next"));

            Resources res = context.getResources();
            actionBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher));
            actionBuilder.setColor(ContextCompat.getColor(context, R.color.bluegreen_1));

            // Index 1 is the play/pause button, the second action added above, so it is the only
            // button shown in the collapsed media layout.
            Notification.MediaStyle style = new Notification.MediaStyle()
                    .setShowActionsInCompactView(new int[]{1})
                    .setMediaSession(mediaSession.getSessionToken());

            actionBuilder.setStyle(style);
        }

        return notificationBuilder.build();
    }

    final void showNotification(String artist, String songName, int playbackState, MediaSession mediaSession) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        Notification n = buildNotification(artist, songName, playbackState, mediaSession);

        // Reusing id 1 updates the existing playback notification in place instead of adding a new
        // one.
        mNotificationManager.notify(1, n);
    }

    final void cancelNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1);
    }

    public final void showDownloadNotification(String artist, String songName) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = getContentIntent();

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(contentIntent);

        Notification.Builder notificationBuilder = builder.setSmallIcon(R.drawable.ic_stat_download)
                .setContentTitle(artist)
                .setContentText(songName);

        notificationBuilder.setShowWhen(false);
        notificationBuilder.setOngoing(true);

        Notification n = builder.build();

        // Id 2 keeps the download notification separate from playback, so
        // cancelDownloadNotification does not touch the player's notification.
        mNotificationManager.notify(2, n);
    }

    public final void cancelDownloadNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(2);
    }
}
