package com.ixteto.cloud.maxifix.plugin.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.maxifix.plugin.listener.IBTEConfigureListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Gives Wi-Fi credentials to a TBE device. The phone is on the device's own access point, so the device
 * is the Wi-Fi gateway; it listens on DEVICE_PORT. The setting DEVICE_ADDRESS_PROPERTY ("host:port")
 * points at another address. One JSON line {"ssid", "psk", "flags"} goes out, and the device's JSON line
 * {"code", "msg"} is reported; a device that can't be reached is reported as CODE_UNREACHABLE.
 */
public class ConfigureBTEWifi {

    public static final String DEVICE_ADDRESS_PROPERTY = "tbe.device.address";
    private static final int DEVICE_PORT = 8266;
    public static final int CODE_UNREACHABLE = -1;
    private static final int TIMEOUT_MS = 10000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mSsid;
    private String mPsk;
    private String mFlags = "WPA-PSK";
    private IBTEConfigureListener mListener;
    private volatile Socket mSocket;
    private volatile boolean mUnregistered;

    public ConfigureBTEWifi(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setSSID(String ssid) {
        mSsid = ssid;
    }

    public void setPsk(String psk) {
        mPsk = psk;
    }

    public void setFlags(String flags) {
        mFlags = flags;
    }

    public void setListener(IBTEConfigureListener listener) {
        mListener = listener;
    }

    /** Sends the credentials on a worker thread; the answer reaches the listener on the main thread. */
    public void startConfigure() {
        final JSONObject request = new JSONObject();
        request.put("ssid", mSsid);
        request.put("psk", mPsk);
        request.put("flags", mFlags);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    mSocket = socket;
                    socket.connect(deviceAddress(), TIMEOUT_MS);
                    socket.setSoTimeout(TIMEOUT_MS);
                    OutputStream out = socket.getOutputStream();
                    out.write((request.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (line == null) {
                        throw new IOException("the device closed the connection");
                    }
                    JSONObject answer = JSON.parseObject(line);
                    report(answer.getIntValue("code"), answer.getString("msg"));
                } catch (IOException | RuntimeException e) {
                    LogUtil.d("ConfigureBTEWifi", "device not reached: " + e);
                    report(CODE_UNREACHABLE, String.valueOf(e.getMessage()));
                } finally {
                    mSocket = null;
                }
            }
        }, "ConfigureBTEWifi").start();
    }

    /** Releases the connection; no answer is reported afterwards. */
    public void unregister() {
        mUnregistered = true;
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private InetSocketAddress deviceAddress() {
        String setting = System.getProperty(DEVICE_ADDRESS_PROPERTY);
        if (!TextUtils.isEmpty(setting)) {
            int colon = setting.lastIndexOf(':');
            return new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int gateway = wifiManager.getDhcpInfo().gateway;
        // DhcpInfo holds the address with its first byte lowest
        String host = (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "." + (gateway >>> 24);
        return new InetSocketAddress(host, DEVICE_PORT);
    }

    private void report(final int code, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mUnregistered && mListener != null) {
                    mListener.onConfigureListener(code, msg);
                }
            }
        });
    }
}
