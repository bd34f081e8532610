package com.ixteto.cloud.example;

import android.content.Intent;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenranix.common.MessageEventManager;
import com.zenranix.common.UniControlManagert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example uni-app host, run under Robolectric (the Android host here): its Application starts the
 * plug-in set, it opens the page activity, plays a JS script and prints all that reaches JS.
 * <p>
 * Script: a JSON list of calls, each one of
 * {"module": name, "method": m, "args": [...]},
 * {"component": type, "ref": r, "attrs": {...}}, {"ref": r, "method": m, "args": [...]},
 * {"call": "startCall" | "endCall" | "GraffitiBack", "args": [...]} (UniControlManagert, the video call's JS side).
 * The default script is example/scripts/default.json; -Dscript=path plays another one.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // the Android host here is a phone with a back camera
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        HostPage page = new HostPage();
        page.setListener(message -> System.out.println("JS <- " + message));
        MessageEventManager.getMessageEventManager().addListener(
                event -> System.out.println("JS <- onEventBack " + JSON.toJSONString(event.getData())), "onEventBack");
        UniControlManagert uni = new UniControlManagert();
        for (Object item : JSON.parseArray(readScript())) {
            JSONObject call = (JSONObject) item;
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            System.out.println("JS -> " + call.toJSONString());
            if (call.containsKey("module")) {
                page.activity.callModule(call.getString("module"), call.getString("method"), args);
            } else if (call.containsKey("component")) {
                page.activity.createComponent(call.getString("component"), call.getString("ref"), call.getJSONObject("attrs"));
            } else if (call.containsKey("ref")) {
                page.activity.callComponent(call.getString("ref"), call.getString("method"), args);
            } else if ("startCall".equals(call.getString("call"))) {
                uni.startCall(args.getString(0), args.getIntValue(1), args.getIntValue(2), args.getString(3), args.getString(4));
            } else if ("endCall".equals(call.getString("call"))) {
                uni.endCall();
            } else if ("GraffitiBack".equals(call.getString("call"))) {
                uni.GraffitiBack(args.getString(0));
            }
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = Shadows.shadowOf(page.activity).getNextStartedActivity()) != null) {
                System.out.println("started " + started);
            }
        }
    }

    private static String readScript() throws Exception {
        String path = System.getProperty("script");
        if (path != null && !path.isEmpty()) {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        try (InputStream in = ExampleHost.class.getResourceAsStream("/scripts/default.json")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
