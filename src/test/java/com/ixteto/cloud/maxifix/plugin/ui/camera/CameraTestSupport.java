package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device for the camera tests: one back camera (Robolectric's shadow) whose pictures are real
 * JPEGs, granted permissions, and the surface the system would create.
 */
public class CameraTestSupport {

    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(jpeg(), camera);
            }
        }
    }

    static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A back camera turned 90 degrees, with video sizes and only the high-quality recording profile. */
    public static void installCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        camera.getParameters().set("video-size-values", "640x480,1280x720");
        camera.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30, 1920, 1080, 3, 96000, 44100, 1));
    }

    /** The surface of the screen's camera_view comes up, as the system does once it is shown. */
    public static SurfaceView surfaceUp(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.camera_view);
        SurfaceHolder holder = view.getHolder();
        ((SurfaceHolder.Callback) view).surfaceCreated(holder);
        return view;
    }

    /** A recorded clip of seconds length with a first frame, for the metadata readers and the player. */
    public static void describeVideo(String path, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        for (long time : new long[]{-1, 0, 1}) {
            ShadowMediaMetadataRetriever.addFrame(path, time, android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888));
        }
    }

    /** Runs the main looper until the condition holds; photos are saved on a worker thread. */
    public static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    /** Lets ms of wall time pass (the screens throttle taps by it), then runs what was posted. */
    public static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitMessages(final HostPage page, final int count) throws InterruptedException {
        await(new Condition() {
            @Override
            public boolean holds() {
                return page.messages.size() >= count;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }
}
