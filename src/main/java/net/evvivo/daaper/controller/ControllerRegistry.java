/*
 * Static holders through which the controller classes reach shared instances and the application
 * object. SongQueueController.getInstance reads application on its first call, so application must
 * be set before that call.
 */
package net.evvivo.daaper.controller;

import android.annotation.SuppressLint;

import net.evvivo.daaper.DaaperApplication;

public final class ControllerRegistry {
	public static MediaPlayerController mediaPlayerController;
	@SuppressLint("StaticFieldLeak")
	public static SongQueueController songQueueController;
	@SuppressLint("StaticFieldLeak")
	public static PlayQueueController playQueueController;
	@SuppressLint("StaticFieldLeak")
	public static PlaybackNotifier playbackNotifier;
	public static DaaperApplication application;
}
