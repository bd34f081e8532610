package com.ixteto.cloud.maxifix.plugin.utils;

import android.os.Build;
import android.os.Environment;

import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * The device's identity: the serial number from the system, the device password and the RSA public key
 * from the device's identity file, IDENTITY_FILE under external storage (keys "password" and "publicKey").
 */
public class DeviceUtil {

    public static final String IDENTITY_FILE = Constant.PLUGDIR + File.separator + "device.properties";

    /**
     * Build.getSerial() where the app may read it (READ_PHONE_STATE, or a privileged app on the vendor's
     * device), else Build.SERIAL, which is "unknown" for apps targeting API 28 or later.
     */
    public static String getSN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                LogUtil.d("serial number not readable: " + e.getMessage());
            }
        }
        return Build.SERIAL;
    }

    public static String getPassword() {
        return readIdentity().getProperty("password", "");
    }

    /**
     * The device's RSA public key, X.509 encoded, Base64.
     */
    public static String getPublicKey() {
        return readIdentity().getProperty("publicKey", "");
    }

    /**
     * The text that is RSA-encrypted for the server: the valid key bound to this device's serial number.
     */
    public static String getEncrypt(String validKey) {
        return validKey + "|" + getSN();
    }

    /**
     * 32 lower-case hex digits of the MD5 of the UTF-8 text.
     */
    public static String getMd5Value(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties readIdentity() {
        Properties properties = new Properties();
        File file = new File(Environment.getExternalStorageDirectory(), IDENTITY_FILE);
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            LogUtil.d("no device identity: " + file);
        }
        return properties;
    }
}
