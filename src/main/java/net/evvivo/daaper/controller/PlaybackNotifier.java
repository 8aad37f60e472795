package net.evvivo.daaper.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.x;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.n;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.MainActivity;
import net.evvivo.daaper.R;

/**
 * Builds and posts the playback and download notifications. Playback uses id 1 and download uses
 * id 2, so each show replaces the earlier one of its kind and each cancel removes only that kind.
 */
public final class PlaybackNotifier extends DaaperController {
    private PlaybackNotifier(DaaperApplication context) {
        super(context);
    }

    /**
     * INSTANCE is created on first access to this holder, using ControllerRegistry.application as
     * it is at that moment.
     */
    public final static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        public final static PlaybackNotifier INSTANCE = new PlaybackNotifier(ControllerRegistry.application);
    }

    /**
     * Opens MainActivity with the launcher action and category, as a launcher icon tap would.
     */
    public final PendingIntent getContentIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * All action intents share request code 0 and flags 0. They still give distinct PendingIntents
     * because the action takes part in intent matching.
     */
    private PendingIntent buildActionIntent(String action) {
        Intent intent = new Intent(context, MediaPlayerController.BluetoothMediaControlReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    final Notification buildNotification(String artist, String songName, int playbackState, MediaSessionCompat mediaSession) {
        PendingIntent contentIntent = getContentIntent();

        n.a notificationBuilder = new n.a(context);
        notificationBuilder.d = contentIntent;

        x.c builder = notificationBuilder.a(R.drawable.ic_stat_diapente_playing)
                .a(artist)
                .b(songName);

        builder.k = false;
        builder.b(Notification.FLAG_ONGOING_EVENT);

        // Media actions, large icon, colour and style are added only when a session exists.
        // Without one the notification has just the small icon and two text lines.
        if (mediaSession != null) {
            // state 4 shows the pause icon, every other state the play icon
            int playPause = playbackState == 4 ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp;

            // Buttons are added in the order Previous, play/pause, Next.
            x.c actionBuilder = notificationBuilder
                    .a(R.drawable.ic_skip_previous_white_24dp, "Previous", buildActionIntent("mpc_prev"))
                    .a(playPause, "Pause", buildActionIntent("mpc_pause"))
                    .a(R.drawable.ic_skip_next_white_24dp, "Next", buildActionIntent("mpc_next"));

            Resources res = context.getResources();
            actionBuilder.g = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
            actionBuilder.B = android.support.v4.content.b.c(context, R.color.bluegreen_1);

            n.b style = new n.b()
                    .b(new int[]{1})
                    .b(mediaSession.a());

            actionBuilder.a(style);
        }

        return notificationBuilder.a();
    }

    final void showNotification(String artist, String songName, int playbackState, MediaSessionCompat mediaSession) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        Notification n = buildNotification(artist, songName, playbackState, mediaSession);

        mNotificationManager.notify(1, n);
    }

    final void cancelNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(1);
    }

    /**
     * Posted under id 2, so it can show alongside the playback notification under id 1.
     */
    public final void showDownloadNotification(String artist, String songName) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = getContentIntent();

        n.a builder = new n.a(context);
        builder.d = contentIntent;

        x.c notificationBuilder = builder.a(R.drawable.ic_stat_download)
                .a(artist)
                .b(songName);

        x.c c = notificationBuilder;
        c.k = false;
        c.b(Notification.FLAG_ONGOING_EVENT);

        Notification n = builder.a();

        mNotificationManager.notify(2, n);
    }

    public final void cancelDownloadNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(2);
    }
}
