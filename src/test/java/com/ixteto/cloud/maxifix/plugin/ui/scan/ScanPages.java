/*
 * Shared fixture for the scan tests. The constructor registers one back camera turned 90°, grants
 * camera and storage permissions, and creates a host page whose every answer is queued. scan
 * starts a page through JS and raises its preview surface; camera and grey give tests the page's
 * camera and frames to feed it; next waits for the queued answers in order.
 */
package com.ixteto.cloud.maxifix.plugin.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixteto.cloud.example.HostPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** A host page with a back camera (turned 90°, as on phones) and the scan pages opened from it. */
class ScanPages {
    final HostPage page;
    /**
     * Unbounded queue filled by the host page's listener; next takes from it in arrival order.
     */
    final BlockingQueue<HostPage.Message> answers = new LinkedBlockingQueue<>();

    ScanPages() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera id 0 is the only camera registered, so the pages open this back camera.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = new HostPage();
        page.setListener(answers::add);
    }

    /** JS calls ScanModule.scan; the started page is built and its surface comes up. */
    <T extends Activity> T scan(String params, Class<T> type, int previewId) {
        // params is wrapped as the single element of the JSON argument array.
        page.call("ScanModule", "scan", "[" + params + "]");
        // getNextStartedActivity returns null when the module started no page, so scan must not be
        // used when a page is not expected.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        SurfaceView view = activity.findViewById(previewId);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are iterated over a copy, so a callback that adds or removes callbacks
        // does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // surfaceChanged is sent with the view's laid-out size, completing the
        // created-then-changed order a real surface follows.
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
        return activity;
    }

    static Camera camera(Activity activity) {
        // Reads the page's private camera field, which is null while the surface is down.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** An NV21 frame at the camera's preview size, all one grey. */
    static byte[] grey(Camera camera, int luma) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame needs width*height*3/2 bytes: full-size luma plus half-size chroma.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) luma);
        // Chroma 128 is neutral, so the frame is pure grey at the given luma.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        return frame;
    }

    /** The next answer to JS, running the main looper meanwhile. */
    HostPage.Message next() throws InterruptedException {
        // Up to 500 rounds, each idling the looper and then waiting 10 ms, give about 5 s before
        // failing; the waits cover answers posted from other threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            HostPage.Message message = answers.poll(10, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        throw new AssertionError("no answer reached JS");
    }
}
