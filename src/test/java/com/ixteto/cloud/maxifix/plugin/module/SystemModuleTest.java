/*
 * Drives SystemModule through a HostPage, which passes a module name, method and JSON argument
 * array to the module and records each answer, read back with last() and lastData(). Robolectric
 * shadows stand in for the device. setUp registers a fake gallery provider, and the helpers scan,
 * location and connectedTo set Wi-Fi scan results, location providers and the current connection
 * before a call. Some answers depend on a later event: an activity result, a permission answer, a
 * network callback or a broadcast. For those, each test calls the module first and then feeds the
 * event that completes the answer.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SystemModule jobs Y1-Y5 as JS calls them through the host page. */
@RunWith(RobolectricTestRunner.class)
public class SystemModuleTest {
    /**
     * Both location permissions, granted together or answered together in
     * onRequestPermissionsResult, in this order, matching the two-entry result arrays used below.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private HostPage page;
    /**
     * Taken from the application context; the Wi-Fi tests set scan results and connection info on
     * its shadow.
     */
    private WifiManager wifi;

    /** The gallery's rows: /1 is a picked item, any other id has no row. */
    public static class PickedMedia extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection, arguments and sort order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mime_type", "_display_name", "_data", "_size", "width", "height"});
            if ("1".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{1, "video/mp4", "clip.mp4", "/sdcard/DCIM/clip.mp4", 2048L, 640L, 480L});
            }
            return cursor;
        }
        /**
         * The tests never write to the gallery, so type and write calls do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // A fresh page per test, so recorded messages do not carry from one test into the next.
        page = new HostPage();
        wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ProviderInfo info = new ProviderInfo();
        info.authority = "picked.media";
        Robolectric.buildContentProvider(PickedMedia.class).create(info);
    }

    /**
     * Every result shares one BSSID, the [WPA2-PSK-CCMP] capabilities, -40 dBm and 2412 MHz, so
     * only the SSID tells them apart; passing "" gives a result with an empty SSID.
     */
    private void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * GPS and network providers are switched together, so location counts as fully on or fully
     * off.
     */
    private void location(boolean on) {
        LocationManager manager = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Reads the last answer as a JSON array of objects and joins their ssid fields, e.g. "[TBE2,
     * TBE1, A, B]", so order is compared as well as content.
     */
    private String ssids() {
        List<String> ssids = new ArrayList<>();
        for (Object item : (JSONArray) page.last().data) {
            ssids.add(((JSONObject) item).getString("ssid"));
        }
        return ssids.toString();
    }

    @Test
    public void isNotificationEnableAnswersTheSystemState() {
        NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        // The answer is a keepAlive message whose data is the number 0 or 1 rather than a boolean.
        page.call("SystemModule", "isNotificationEnable", "[]");
        assertEquals("keepAlive SystemModule.isNotificationEnable 0", page.last().toString());
        shadowOf(manager).setNotificationsEnabled(true);
        page.call("SystemModule", "isNotificationEnable", "[]");
        assertEquals(1, page.last().data);
    }

    @Test
    public void appInfoFromManifestAndConfigAsset() throws Exception {
        // Without a config asset the build number still comes back as exactly twelve digits.
        page.call("SystemModule", "getBuildNo", "[]");
        assertTrue(((String) page.last().data).matches("\\d{12}"));
        page.call("SystemModule", "getChannel", "[]");
        assertEquals("ixteto", page.lastData().get("channel"));

        // the host app ships assets/config.json with its build number
        File apk = File.createTempFile("config", ".apk");
        // A one-entry APK holding assets/config.json; addAssetPath loads it into a new
        // AssetManager by reflection, as the constructor and that method are hidden from apps.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/config.json"));
            out.write("{\"build\":\"202401020304\"}".getBytes("UTF-8"));
            out.closeEntry();
        }
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Swapping the module's mWXSDKInstance for one whose context returns these assets is what
        // makes the second getBuildNo read 202401020304 from the JSON.
        page.activity.getModule("SystemModule").mWXSDKInstance = new WXSDKInstance(new ContextWrapper(page.activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        page.call("SystemModule", "getBuildNo", "[]");
        assertEquals("202401020304", page.last().data);
    }

    @Test
    public void chooseVideoAnswersThePickedRow() {
        page.call("SystemModule", "chooseVideo", "[{}]");
        Intent pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.media/video/1")));
        assertEquals("{code=0, height=480, mime=video/mp4, path=/sdcard/DCIM/clip.mp4, size=2048, title=clip.mp4, "
                + "uri=file:///sdcard/DCIM/clip.mp4, width=640}", new TreeMap<>(page.lastData()).toString());

        page.call("SystemModule", "chooseVideo", "[{}]");
        pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Id 2 has no row in PickedMedia, so the answer carries code 1.
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.media/video/2")));
        assertEquals(1, page.lastData().get("code"));
    }

    @Test
    public void choosePhotoFromGalleryAndCamera() {
        // Type 1 picks an image from the gallery.
        page.call("SystemModule", "choosePhoto", "[{\"type\":1}]");
        Intent pick = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        // The images URI still ends in 1, so the same row answers and uri is the clip's file path.
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.media/images/1")));
        assertEquals("callback", page.last().kind);
        assertEquals("choosePhoto", page.last().name);
        assertEquals("file:///sdcard/DCIM/clip.mp4", page.lastData().get("uri"));

        // Message count before the camera call, used below to show that a result without data
        // sends nothing.
        int answered = page.messages.size();
        // Type 2 captures with the camera instead.
        page.call("SystemModule", "choosePhoto", "[{\"type\":2}]");
        Intent capture = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The capture output is a FileProvider content URI under this authority, pointing to a
        // /pictures/<digits>.jpg path.
        assertEquals("com.ixteto.cloud.maxifix.plugin.dc.fileprovider", output.getAuthority());
        assertTrue(output.getPath().matches("/pictures/\\d+\\.jpg"));
        // An OK result with a null intent adds no message, so the count is unchanged.
        shadowOf(page.activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(answered, page.messages.size());
    }

    @Test
    public void getWifiListPutsTbeFirstAndDropsEmptySsids() {
        // With location on and both permissions granted the list is answered at once, with no
        // dialog or permission request.
        location(true);
        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        // Scan order A, TBE1, empty, B, TBE2 must come back as TBE2, TBE1, A, B: TBE names lead
        // and the empty SSID is dropped.
        scan("A", "TBE1", "", "B", "TBE2");
        page.call("SystemModule", "getWifiList", "[]");
        assertEquals("[TBE2, TBE1, A, B]", ssids());
        // Each entry passes the scan result's capabilities string through unchanged.
        assertEquals("[WPA2-PSK-CCMP]", ((JSONArray) page.last().data).getJSONObject(0).getString("capabilities"));
    }

    @Test
    public void getWifiListAsksForLocationThenPermission() {
        // Location off: the module shows a dialog before anything else.
        location(false);
        page.call("SystemModule", "getWifiList", "[]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.activity.getString(R.string.module_common_location), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work, which opens the location settings
        // screen; no answer reaches JS.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
        assertTrue(page.messages.isEmpty());

        // Second round: location is on but the permissions are not yet granted, so the module
        // requests them with code 5001.
        location(true);
        scan("TBE200");
        page.call("SystemModule", "getWifiList", "[]");
        assertEquals(5001, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        // Both denied: another dialog, now with the permission message, and still no answer.
        page.activity.onRequestPermissionsResult(5001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(page.activity.getString(R.string.module_common_location_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(page.messages.isEmpty());

        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        // Both the shadow grant and a granted result are given, after which the module scans and
        // answers with the single network.
        page.activity.onRequestPermissionsResult(5001, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[TBE200]", ssids());
    }

    @Test
    public void connectWifiNotInScanThenConnected() {
        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        scan("TBE200");
        // TBE999 is not among the scan results, so the call fails at once with isSuccess false and
        // a message.
        page.call("SystemModule", "connectWifi", "[{\"ssid\":\"TBE999\"}]");
        assertEquals(false, page.lastData().get("isSuccess"));
        assertEquals("没有扫码到 TBE200", page.lastData().get("msg"));

        // On the default SDK a scanned SSID leads to exactly one registered network callback and
        // no answer yet.
        page.call("SystemModule", "connectWifi", "[{\"ssid\":\"TBE200\",\"psk\":\"12345678\"}]");
        ConnectivityManager connectivity = (ConnectivityManager) page.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Calling onAvailable with a shadow network is what produces the success answer.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        assertEquals("callback SystemModule.connectWifi {\"isSuccess\":true}", page.last().toString());
    }

    @Test
    public void connectWifiBelowQUsesDefaultsAndAnswersFromTheBroadcast() {
        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        scan("TBE200");
        // SDK_INT is a static field that persists across tests, so it is set to 28 here and
        // restored in finally; the module then takes the below-Q path.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Empty psk and capabilities make the module use defaults: the added configuration has
            // the quoted SSID, WPA_PSK key management and, for TBE200, the key TBE20000.
            page.call("SystemModule", "connectWifi", "[{\"ssid\":\"TBE200\",\"psk\":\"\",\"capabilities\":\"\"}]");
            WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"TBE200\"", added.SSID);
            assertEquals("\"TBE20000\"", added.preSharedKey);
            assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            // Adding the configuration sends no answer.
            assertTrue(page.messages.isEmpty());

            connectedTo("TBE200");
            // The answer comes only after a connectivity broadcast while the connection info names
            // TBE200; idling the main looper delivers the broadcast.
            page.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("callback SystemModule.connectWifi {\"isSuccess\":true}", page.last().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void isWifiEnableAndIsWifiConnect() {
        // isWifiEnable reports the manager's enabled state as isEnable.
        wifi.setWifiEnabled(false);
        page.call("SystemModule", "isWifiEnable", "[]");
        assertEquals(false, page.lastData().get("isEnable"));
        wifi.setWifiEnabled(true);
        page.call("SystemModule", "isWifiEnable", "[]");
        assertEquals(true, page.lastData().get("isEnable"));

        connectedTo("TBE200");
        page.call("SystemModule", "isWifiConnect", "[{\"ssid\":\"TBE200\"}]");
        assertEquals(true, page.lastData().get("isConnected"));
        // TBE2 is a prefix of the connected TBE200 but is reported as not connected, so the SSID
        // must match whole.
        page.call("SystemModule", "isWifiConnect", "[{\"ssid\":\"TBE2\"}]");
        assertEquals(false, page.lastData().get("isConnected"));
    }
}
