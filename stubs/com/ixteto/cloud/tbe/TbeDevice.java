// Stand-in for the TBE device (a device, not rebuilt): a small server on this machine that takes Wi-Fi
// credentials the way ConfigureBTEWifi sends them (one JSON line {"ssid", "psk", "flags"}), checks them
// and answers one JSON line {"code", "msg"}: 0 when they can be used, 1 when not, with the reason.
// Run it alone with: java ... com.ixteto.cloud.tbe.TbeDevice [port], and point the plug-in at it with
// -Dtbe.device.address=127.0.0.1:<port>.
package com.ixteto.cloud.tbe;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TbeDevice implements Closeable {

    private final ServerSocket mServer;
    private volatile JSONObject mLastCredentials;

    /** Listens on the loopback address; port 0 takes a free one. */
    public TbeDevice(int port) throws IOException {
        mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "TbeDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() {
        return mServer.getInetAddress().getHostAddress() + ":" + mServer.getLocalPort();
    }

    /** The credentials the device last received, or null. */
    public JSONObject lastCredentials() {
        return mLastCredentials;
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                JSONObject answer = answer(line == null ? new JSONObject() : JSON.parseObject(line));
                OutputStream out = socket.getOutputStream();
                out.write((answer.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | RuntimeException e) {
                if (mServer.isClosed()) {
                    return;
                }
            }
        }
    }

    private JSONObject answer(JSONObject credentials) {
        mLastCredentials = credentials;
        String ssid = credentials.getString("ssid");
        String psk = credentials.getString("psk");
        String flags = credentials.getString("flags");
        String problem = null;
        if (ssid == null || ssid.isEmpty() || ssid.length() > 32) {
            problem = "invalid ssid";
        } else if ("WPA-PSK".equals(flags)) {
            if (psk == null || psk.length() < 8 || psk.length() > 63) {
                problem = "a WPA-PSK key has 8 to 63 characters";
            }
        } else if (!"NONE".equals(flags)) {
            problem = "unsupported key management " + flags;
        }
        JSONObject answer = new JSONObject();
        answer.put("code", problem == null ? 0 : 1);
        answer.put("msg", problem == null ? "configured " + ssid : problem);
        return answer;
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }

    public static void main(String[] args) throws Exception {
        TbeDevice device = new TbeDevice(args.length > 0 ? Integer.parseInt(args[0]) : 8266);
        System.out.println("TBE device stand-in listening on " + device.address());
        Thread.currentThread().join();
    }
}
