/*
 * Provides static checks that decide whether a server entry or an audio format can be played under
 * the current network, device and settings. The only state is a fixed table of minimum SDK levels
 * per format.
 */
package net.evvivo.daaper.controller;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.ConnectivityReceiver;
import net.evvivo.daaper.service.ServerRequests;
import net.evvivo.lib.Strings;

public class PlaybackPolicy {
	private static final String TAG = PlaybackPolicy.class.getSimpleName();

	public static boolean hasLocalSource(ServerInfo server) {
		// Returns true when server is non-null and has a host, a path or both. A null server, or
		// one with both fields null, gives false.
		return server != null && !(server.host == null && server.path == null);
	}
	
	public static boolean isOffline(ServerInfo server) {
		return server.enabled;
	}
	
	public static boolean canPlay(ConnectivityReceiver.NetworkState network, boolean hdOverMobile) {
		// A null network always gives false. Otherwise an emulator, a Wi-Fi connection, or any
		// connection with hdOverMobile set is enough to return true.
		return network != null && (DaaperApplication.isEmulator() || (network.wifiConnected || (hdOverMobile && network.connected)));
	}
	
	public static boolean isCached(ServerInfo server) {
		return ServerRequests.isExpired(server);
	}
	
	public static boolean hasFileSize(ServerInfo server) {
		return server.createdTime != 0;
	}
	
	public static boolean isPresent(ServerInfo server) {
		return server != null;
	}
	
	public static boolean isNull(String string) {
		return string == null;
	}
	
	public static boolean isLossless(String format) {
		return format.equals("FLAC") || format.equals("WAV");
	}
	
	/**
	 * Formats missing from this table fall back to -1 in canPlayFormat, so their SDK test is never
	 * true.
	 */
	private static final Map<String, Integer> FORMAT_MIN_SDK = new HashMap<String, Integer>() {{
		put("MP3", Build.VERSION_CODES.BASE);
		put("WAV", Build.VERSION_CODES.BASE);
		put("FLAC", Build.VERSION_CODES.HONEYCOMB_MR1);
	}};
	
	// true for a missing format, for lossless audio while HD over mobile is disabled,
	// and for formats the running SDK is below the mapped level of
	public static boolean canPlayFormat(String format, ConnectivityReceiver.NetworkState network, boolean hdMobileDisabled) {
		// network is dereferenced even when format is null, so it must not be null.
		boolean isHD = format != null && isLossless(format);
		
		Strings.format("isPlayable isHD %b isMobileMode %b hdMobileDisabled %b", isHD, network.connected, hdMobileDisabled);
		
		// For FLAC on SDK 10, the lookup gives HONEYCOMB_MR1 (12), and 10 < 12 returns true. MP3
		// maps to BASE (1), which no running SDK is below.
		return format == null 
				|| (isHD && network.connected && hdMobileDisabled) 
				|| Build.VERSION.SDK_INT < (FORMAT_MIN_SDK.get(format) != null ? FORMAT_MIN_SDK.get(format) : -1);
	}
}
