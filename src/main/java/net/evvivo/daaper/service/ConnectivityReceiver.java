/*
 * Reads the device's network state and publishes it to the app-wide state store when connectivity
 * changes. readNetworkState gathers one NetworkInfo per network, via getAllNetworks from Lollipop
 * on and getAllNetworkInfo before that. It then walks those entries, taking the mobile connection
 * flag from a mobile entry, and the Wi-Fi flag plus SSID and BSSID from a Wi-Fi entry. onReceive
 * runs that read for connectivity-change broadcasts, stores the result under "connectivityStatus"
 * and notifies listeners of that key.
 */
package net.evvivo.daaper.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.lib.android.AppUtils;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityReceiver.class.getSimpleName();

    /**
     * Snapshot of one read. Flags start false and strings start empty, so a device with no Wi-Fi
     * entry reports wifiConnected false and empty SSID and BSSID.
     */
    public static final class NetworkState {
        public boolean wifiConnected;
        public boolean connected;
        String ssid = "";
        public String bssid = "";
    }

    public static NetworkState readNetworkState(Context context) {
        NetworkInfo[] networkStates;
        NetworkState state = new NetworkState();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                "connectivity");

        // Both branches yield an array that may hold null entries, which the loop below skips.
        if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo[] infos = new NetworkInfo[networks.length];

            for (int i = 0; i < networks.length; i++) {
                infos[i] = connectivityManager.getNetworkInfo(networks[i]);
            }
            networkStates = infos;

        } else {
            networkStates = connectivityManager.getAllNetworkInfo();
        }

        Object[] formatArgs = new Object[]{context.getClass().getSimpleName()};
        String.format("context %s", formatArgs);

        // Once both a mobile and a Wi-Fi entry have been seen, the loop stops. Before that, a
        // later entry of the same type overwrites an earlier one: with mobile, mobile, Wi-Fi, the
        // second mobile entry decides connected.
        boolean stateKnownMobile = false;
        boolean stateKnownWifi = false;
        int length = networkStates.length;
        int idx = 0;
        while (idx < length) {
            NetworkInfo info = networkStates[idx];
            // A network that went away after it was listed has no info left and is passed over.
            if (info == null) {
                idx++;
                continue;
            }
            formatArgs = new Object[]{info.getTypeName(), Boolean.valueOf(info.isAvailable()), Boolean.valueOf(info.isConnectedOrConnecting()), Boolean.valueOf(info.isConnected()), Boolean.valueOf(info.isRoaming())};
            String.format("wifi status type: %s isAvailable: %b isConnectedOrConnecting: %b isConnected: %b isRoaming: %b", formatArgs);

            int type = info.getType();

            // Types other than mobile and Wi-Fi change nothing, so connected reflects only a
            // mobile network.
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    state.connected = info.isConnected();
                    stateKnownMobile = true;
                    break;


                case ConnectivityManager.TYPE_WIFI:
                    // SSID and BSSID come from the Wi-Fi manager's current connection, not from
                    // this NetworkInfo, so they describe whatever access point is active now.
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    wifiInfo.toString();

                    String ssid = wifiInfo.getSSID();
                    // Null SSID or BSSID becomes "", so the state's strings are never null.
                    if (ssid == null) {
                        ssid = "";
                    }

                    String bssid = wifiInfo.getBSSID();
                    if (bssid == null) {
                        bssid = "";
                    }

                    state.ssid = ssid;
                    state.bssid = bssid;
                    state.wifiConnected = info.isConnected();
                    stateKnownWifi = true;
                    break;
            }

            if (stateKnownWifi && stateKnownMobile) {
                break;
            }
            idx++;
        }
        return state;
    }

    /**
     * Broadcasts with any other action are ignored.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            DaaperApplication app = (DaaperApplication) context.getApplicationContext();
            NetworkState state = readNetworkState(context);
            AppServices appState = DaaperApplication.getAppState();
            // The fresh snapshot replaces the stored value under the application's connectivityKey
            // before listeners are told.
            appState.put("connectivityStatus", app.connectivityKey, state);
            appState.notifyListeners("connectivityStatus", false);
        }
    }
}
