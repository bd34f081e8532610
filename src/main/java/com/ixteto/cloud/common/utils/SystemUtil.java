/*
 * Static helpers for permissions, manifest meta-data, location and Wi-Fi. getWifiList and
 * getWifiResult read the latest scan; connectWifi joins a network by SSID, letting "WPA" or "WEP"
 * in a capabilities text pick the security; isWifiConnect checks the current link. connectWifi
 * takes one of two paths by API level and reports through IConnectListener: below API 29 it
 * answers before returning, from API 29 the answer comes later through a NetworkCallback.
 */
package com.ixteto.cloud.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.ixteto.cloud.common.listener.IConnectListener;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {

    /**
     * True only for PERMISSION_GRANTED; any other result gives false.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application meta-data value under key as text, or null when there is none.
     */
    public static String getMeta(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // get(key) is checked rather than containsKey, so a key with no value also gives null;
            // String.valueOf turns manifest numbers and booleans into text, e.g. an integer 5
            // becomes "5".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is logged and falls through to null.
            LogUtil.d("getMeta: " + e.getMessage());
        }
        return null;
    }

    private static WifiManager getWifiManager(Context context) {
        // The application context keeps the WifiManager from being tied to the caller's Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnable(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * Location services count as on when either the GPS or the network provider is enabled.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void goLocationSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Started from the Activity itself, so no NEW_TASK flag is added.
        activity.startActivity(intent);
    }

    /**
     * Starts a scan and returns the latest scan results; an empty list when there are none.
     */
    public static List<ScanResult> getWifiList(Context context) {
        WifiManager manager = getWifiManager(context);
        // startScan only asks for a scan; getScanResults gives the last finished scan, which can
        // come from before this request.
        manager.startScan();
        List<ScanResult> list = manager.getScanResults();
        // A null from the manager becomes an empty list, so callers can loop without a check.
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * The scan result with exactly this SSID, or null when the scan does not show it.
     */
    public static ScanResult getWifiResult(Context context, String ssid) {
        // A null or empty SSID returns null before any scan is asked for.
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        for (ScanResult result : getWifiList(context)) {
            // Exact, case-sensitive match; ScanResult.SSID has no quotes, unlike
            // WifiConfiguration.SSID.
            if (ssid.equals(result.SSID)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Below API 29 the network is added as a WifiConfiguration built from capabilities (WPA/WPA2 →
     * WPA-PSK, WEP → WEP key, otherwise open) and enabled; onConnectListener tells whether that
     * worked. From API 29 a Wi-Fi network with this SSID is requested; onConnectQListener tells
     * whether it became available.
     */
    public static void connectWifi(Context context, String ssid, String password, String capabilities, final IConnectListener listener) {
        // Q is API 29; below it the WifiManager configuration path is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WifiManager manager = getWifiManager(context);
            WifiConfiguration config = createConfiguration(ssid, password, capabilities);
            // On -1 the id of an already configured network with the same quoted SSID is used
            // instead.
            int networkId = manager.addNetwork(config);
            if (networkId == -1) {
                networkId = getConfiguredNetworkId(manager, config.SSID);
            }
            // The short-circuit keeps enableNetwork from being called with -1; passing true also
            // disables the other networks, so the device moves to this one.
            boolean enabled = networkId != -1 && manager.enableNetwork(networkId, true);
            if (enabled) {
                // reconnect asks for a connection now; the listener only learns whether enabling
                // worked.
                manager.reconnect();
            }
            if (listener != null) {
                listener.onConnectListener(enabled, enabled ? "enabled " + ssid : "can not add " + ssid);
            }
            return;
        }
        // From API 29 a WifiNetworkSpecifier asks the system to join this one SSID for the app.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        // Only a text containing "WPA" gets a passphrase; anything else is requested as an open
        // network.
        if (capabilities != null && capabilities.contains("WPA")) {
            builder.setWpa2Passphrase(password);
        }
        // Requests carry the internet capability by default; removing it lets a Wi-Fi network
        // without internet match.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(builder.build())
                .build();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callbacks run later, after connectWifi has returned.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The device network has no internet; the plug-in's sockets must go through it.
                connectivityManager.bindProcessToNetwork(network);
                if (listener != null) {
                    listener.onConnectQListener(true, "available " + ssid);
                }
            }

            @Override
            public void onUnavailable() {
                if (listener != null) {
                    listener.onConnectQListener(false, "unavailable " + ssid);
                }
            }
        });
    }

    private static WifiConfiguration createConfiguration(String ssid, String password, String capabilities) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration wants the SSID in double quotes, so MyNet becomes "MyNet";
        // getConfiguredNetworkId compares against that same quoted form.
        config.SSID = "\"" + ssid + "\"";
        // A null capabilities text counts as empty, which gives an open network.
        String type = capabilities == null ? "" : capabilities;
        // WPA is tested before WEP, so a text holding both is set up as WPA-PSK; "[WPA2-PSK-CCMP]"
        // contains "WPA" and takes this branch.
        if (type.contains("WPA")) {
            // The quotes mark the key as a text passphrase rather than a hex key.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (type.contains("WEP")) {
            // Key slot 0 is filled and used for sending; both open and shared-key authentication
            // are allowed, so either kind of WEP access point takes it.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            // NONE key management with no keys means an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    private static int getConfiguredNetworkId(WifiManager manager, String quotedSsid) {
        // A null list returns -1, the same as no match.
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the current Wi-Fi connection is to ssid (WifiInfo's SSID comes in double quotes).
     */
    public static boolean isWifiConnect(Context context, String ssid) {
        // A null or empty ssid never counts as connected.
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // Every quote is removed, so "MyNet" as reported matches MyNet.
        return ssid.equals(info.getSSID().replace("\"", ""));
    }
}
