/*
 * Calls CommonModule the way JS does, through HostPage.call, and reads its answers from
 * page.messages and page.lastData(). Inputs the module reads from system properties, the device
 * address for Wi-Fi setup and the utterance the recognizer hears, are set per test and cleared
 * after each one. Permission flows are driven by calling onRequestPermissionsResult with the
 * request code the module asked with, and answers that come later are collected by idling the main
 * looper.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.utils.ConfigureBTEWifi;
import com.ixteto.cloud.maxifix.plugin.utils.DeviceUtil;
import com.ixteto.cloud.module.speech.SpeechDialog;
import com.ixteto.cloud.module.speech.util.JsonParser;
import com.ixteto.cloud.module.speech.util.RecordManager;
import com.ixteto.cloud.tbe.TbeDevice;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** CommonModule's jobs C1–C5, called as JS calls them through the host page. */
@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own page and
     * message list.
     */
    private final HostPage page = new HostPage();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clearing both properties keeps an address or utterance set in one test from reaching the
     * next.
     */
    @After
    public void clearSettings() {
        System.clearProperty(ConfigureBTEWifi.DEVICE_ADDRESS_PROPERTY);
        System.clearProperty(SpeechRecognizer.UTTERANCE_PROPERTY);
    }

    @Test
    public void configureWifiToTbeAnswersFromTheDevice() throws Exception {
        // Try-with-resources closes the device when the block ends, before the unreachable-port
        // case below runs.
        try (TbeDevice device = new TbeDevice(0)) {
            System.setProperty(ConfigureBTEWifi.DEVICE_ADDRESS_PROPERTY, device.address());
            // The device receives flags "WPA-PSK" although the call gave none, so the module fills
            // that in when a psk is given.
            Map<String, Object> answer = configure("{\"ssid\":\"Workshop\",\"psk\":\"secret123\"}");
            assertEquals(0, answer.get("code"));
            assertEquals("WPA-PSK", device.lastCredentials().getString("flags"));
            assertEquals("secret123", device.lastCredentials().getString("psk"));

            // A five-character psk is answered with code 1, while an open network with flags
            // "NONE" and no psk succeeds.
            assertEquals(1, configure("{\"ssid\":\"Workshop\",\"psk\":\"short\"}").get("code"));
            assertEquals(0, configure("{\"ssid\":\"Open\",\"flags\":\"NONE\"}").get("code"));
        }
        // a port held by a socket that does not listen refuses, and can't be taken as the caller's own
        try (Socket closedPort = new Socket()) {
            // The socket is bound but never listens, so connecting to its port is refused, and
            // holding the binding keeps any other socket from taking that port during the call.
            closedPort.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            System.setProperty(ConfigureBTEWifi.DEVICE_ADDRESS_PROPERTY, closedPort.getLocalAddress().getHostAddress() + ":" + closedPort.getLocalPort());
            assertEquals(ConfigureBTEWifi.CODE_UNREACHABLE, configure("{\"ssid\":\"Workshop\",\"psk\":\"secret123\"}").get("code"));
        }
    }

    /**
     * Sends one call, then waits up to 500 rounds of 10 ms, about 5 s, for a new message, idling
     * the main looper each round so an answer posted there is delivered; exactly one new message
     * must arrive.
     */
    private Map<String, Object> configure(String params) throws InterruptedException {
        int before = page.messages.size();
        page.call("CommonModule", "configureWifiToTBE", "[" + params + "]");
        for (int i = 0; i < 500 && page.messages.size() == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(before + 1, page.messages.size());
        return page.lastData();
    }

    @Test
    public void speechAfterTheGrantAnswersWhatWasSaid() {
        // The utterance has a trailing space and the answer below is expected without it.
        System.setProperty(SpeechRecognizer.UTTERANCE_PROPERTY, "open the door ");
        page.call("CommonModule", "startSpeechRecognizer", "[{}]");
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(5005, request.requestCode);
        // Before the grant, a request with code 5005 is made and no dialog is shown yet.
        assertNull(ShadowDialog.getLatestDialog());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.activity.onRequestPermissionsResult(5005, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the recognizer dialog is showing; idling the main looper delivers the
        // result and must close the dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper();
        assertEquals("open the door", page.lastData().get("result"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void speechHeardNothingAnswersNothingAndDenialOffersTheSettings() {
        // No utterance property is set here, so the recognizer hears nothing and no message may be
        // sent.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.call("CommonModule", "startSpeechRecognizer", "[{}]");
        ShadowLooper.idleMainLooper();
        assertTrue(page.messages.isEmpty());

        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.call("CommonModule", "startSpeechRecognizer", "[{}]");
        // A denial shows an AlertDialog; clearing earlier started activities makes the next one
        // read after its positive button the settings intent.
        page.activity.onRequestPermissionsResult(5005, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Shadows.shadowOf(page.activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void speechAnswersOnceWithEverySegment() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.call("CommonModule", "startSpeechRecognizer", "[{}]");
        SpeechDialog dialog = (SpeechDialog) ShadowDialog.getLatestDialog();
        // The first segment is partial (isLast false) and the second final; only the final one may
        // answer, with both segments joined.
        dialog.onResult(new RecognizerResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"open \"}]}]}"), false);
        dialog.onResult(new RecognizerResult("{\"sn\":2,\"ws\":[{\"cw\":[{\"w\":\"the door\"}]}]}"), true);
        assertEquals(1, page.messages.size());
        assertEquals("open the door", page.lastData().get("result"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recordManagerCancelsOncePerSilentSecondAndNeverAfterStop() {
        final List<String> calls = new ArrayList<>();
        RecordManager.IRecordListener listener = new RecordManager.IRecordListener() {
            public void onRecordingFailed(String text) { calls.add("failed"); }
            public void onRecordingCancel(String text) { calls.add("cancel"); }
            public void onRecordingSucceeded(String path) { calls.add("succeeded"); }
            public void onVolumeChanged(int volume) { }
        };
        RecordManager manager = new RecordManager();
        manager.startRecord(listener);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        manager.stopRecord();
        manager.startRecord(listener);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        manager.stopRecord();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("cancel", "succeeded", "succeeded"), calls);
    }

    @Test
    public void navigation() {
        page.call("CommonModule", "goHome", "[]");
        Intent home = Shadows.shadowOf(page.activity).getNextStartedActivity();
        // goHome must start that class name with the launcher category.
        assertEquals("com.Ixteto.maxi.manage.MaxiDasProjectActivity", home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_LAUNCHER));

        page.call("CommonModule", "goBack", "[]");
        assertTrue(page.activity.isFinishing());
        // A second page is used because the first is already finishing after goBack.
        HostPage other = new HostPage();
        other.call("CommonModule", "finish", "[]");
        assertTrue(other.activity.isFinishing());
    }

    @Test
    public void locationAfterItsOwnGrantAnswersOnce() {
        page.call("CommonModule", "getLocation", "[]");
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(page.activity).getLastRequestedPermission();
        // The location request uses its own code, 5002, unlike the 5005 of speech.
        assertEquals(5002, request.requestCode);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        page.activity.onRequestPermissionsResult(5002, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // No dialog here shows the grant result is routed by request code, not handed to the
        // speech flow.
        assertNull("no speech dialog for a location grant", ShadowDialog.getLatestDialog());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).simulateLocation(location(31.23, 121.47));
        ShadowLooper.idleMainLooper();
        assertEquals(31.23, ((Number) page.lastData().get("lat")).doubleValue(), 1e-9);
        assertEquals(121.47, ((Number) page.lastData().get("lng")).doubleValue(), 1e-9);

        // A second fix adds no message, so the location answer is sent only once.
        Shadows.shadowOf(manager).simulateLocation(location(1, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(1, page.messages.size());
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void deviceInfoEncryptsTheKeyForTheDevice() throws Exception {
        // The test holds the private key; only the public key, Base64 without line breaks, goes
        // into the identity file next to the password.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Properties identity = new Properties();
        identity.setProperty("password", "pw-7");
        identity.setProperty("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        File file = new File(Environment.getExternalStorageDirectory(), DeviceUtil.IDENTITY_FILE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            identity.store(out, null);
        }
        ShadowBuild.setSerial("SN42");

        page.call("CommonModule", "getDeviceInfo", "[{\"validKey\":\"k-1\"}]");
        Map<String, Object> info = page.lastData();
        assertEquals("pw-7", info.get("password"));
        assertEquals("SN42", info.get("serialNo"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Traced: "encrypt" is URL-encoded Base64 of an RSA/PKCS1 ciphertext; undoing both
        // encodings and decrypting with the private key must give DeviceUtil.getEncrypt("k-1").
        byte[] sealed = Base64.decode(URLDecoder.decode((String) info.get("encrypt"), "UTF-8"), Base64.DEFAULT);
        assertEquals(DeviceUtil.getEncrypt("k-1"), new String(cipher.doFinal(sealed), "UTF-8"));

        // Without validKey the answer has no "encrypt" entry but still carries the serial.
        page.call("CommonModule", "getDeviceInfo", "[{}]");
        assertFalse(page.lastData().containsKey("encrypt"));
        assertEquals("SN42", page.lastData().get("serialNo"));
    }

    @Test
    public void rulesTheJobsRestOn() {
        // The expected value is the MD5 digest of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtil.getMd5Value("abc"));
        // Only the first "w" of each "ws" entry counts: "open " plus "the door", with "x" skipped;
        // text that is not JSON gives "".
        assertEquals("open the door", JsonParser.parseIatResult(
                "{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"open \"},{\"w\":\"x\"}]},{\"cw\":[{\"w\":\"the door\"}]}]}"));
        assertEquals("", JsonParser.parseIatResult("not json"));
        // This test writes no identity file, so the password comes back empty.
        assertEquals("no identity file, no password", "", DeviceUtil.getPassword());
    }
}
