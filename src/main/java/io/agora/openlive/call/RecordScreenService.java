/*
 * Captures one frame of the screen through MediaProjection once bound. It crops the frame,
 * JPEG-encodes it and posts it as a CaptureScreenEvent, then opens the next page.
 * startScreenCapture either reuses an existing projection, rebuilds one from a stored permission
 * result, or posts RequestRecordPermissEvent. In that last case the presenter obtains consent and
 * answers with GainedRecordPermissEvent. Frames arrive through an ImageReader surface behind a
 * mirroring VirtualDisplay. dumpImage handles only the first frame and then stops the display.
 * onUnbind releases the display and projection and unregisters from EventBus.
 */
package io.agora.openlive.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import com.zenranix.common.ExtralKey;
import com.zenranix.common.MessageEventManager;
import com.zenranix.common.callevent.CaptureScreenEvent;
import com.zenranix.common.callevent.GainedRecordPermissEvent;
import com.zenranix.common.callevent.RequestRecordPermissEvent;
import com.zenranix.common.callevent.StartRecordScreenEvent;
import com.zenranix.common.utils.JsonUtil;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.R;
import io.agora.openlive.activities.EditImageActivity;
import io.agora.openlive.utils.ImageUtils;
import io.agora.openlive.utils.WindowUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 启动录屏
 */
public class RecordScreenService extends Service {
    private static final String TAG = "RecordScreenService";

    private MediaProjectionManager mMediaProjectionManager;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Holds the cropped frame only between cropping and encoding; gotoUniEditImagePage and
     * onUnbind recycle it and set it to null.
     */
    public static Bitmap croppedBitmap;

    /**
     * Kept together with mResultCode so a later startScreenCapture can rebuild the projection
     * without asking the user again; a zero code or null data means no permission is stored.
     */
    private Intent mResultData;
    private int mResultCode;
    private MediaProjection mMediaProjection;
    private int width;
    private int height;
    /**
     * Replaced with the real screen density in onCreate before any display is created.
     */
    private int mScreenDensity = 1;
    private Surface mSurface;
    private ImageReader imageReader;

    private NotificationManager notificationManager;
    private String notification_id = "notification_id";

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here delivers any sticky StartRecordScreenEvent at once, but hasBind is
        // still false then, so handleScreenCapture returns without capturing.
        EventBus.getDefault().register(this);
        Log.i(TAG, "onCreate");
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        width = WindowUtil.getScreenWidth(RecordScreenService.this);
        height = WindowUtil.getScreenHeight(RecordScreenService.this);
        mScreenDensity = WindowUtil.getDensityDpi(RecordScreenService.this);
    }

    private boolean hasBind;

    public class RecordBinder extends Binder {
        public RecordScreenService getService() {
            return RecordScreenService.this;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "IBinder");
        // Set before startScreenCapture so later StartRecordScreenEvents are acted on.
        hasBind = true;
        startScreenCapture();
        return new RecordBinder();

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void handleScreenCapture(StartRecordScreenEvent event) {
        Log.i(TAG, "startScreenCapture hasBind:" + hasBind);
        if (!hasBind) return;
        startScreenCapture();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public synchronized void startScreenCapture() {
        // An existing projection only needs a new display. A stored result builds the projection
        // first. Otherwise consent is requested and capture resumes in handleGainedPermission.
        if (mMediaProjection != null) {
            setUpVirtualDisplay();
        } else if (mResultCode != 0 && mResultData != null) {
            setUpMediaProjection();
            setUpVirtualDisplay();
        } else {
            Log.i(TAG, "Requesting confirmation " + mMediaProjectionManager);
            EventBus.getDefault().post(new RequestRecordPermissEvent(mMediaProjectionManager.createScreenCaptureIntent()));
        }
    }

    @Subscribe()
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void handleGainedPermission(GainedRecordPermissEvent event) {
        Log.i(TAG, "Starting screen capture");
        // Stored so that startScreenCapture can rebuild a projection later from the same result.
        mResultCode = event.mResultCode;
        mResultData = event.mResultData;
        setUpMediaProjection();
        setUpVirtualDisplay();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setUpMediaProjection() {
        // The foreground notification is started before getMediaProjection, so on Android O and
        // later the service is already in the foreground when the projection is created.
        createNotificationChannel();
        mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);
    }

    private void createNotificationChannel() {
        // Android 8.0 及以上以前台服务方式运行
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
            Intent nfIntent = new Intent(); // 点击后跳转的界面，可以设置跳转数据

            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                    .setSmallIcon(R.drawable.icon) // 设置系统通知的图标
                    .setWhen(System.currentTimeMillis());

            builder.setChannelId(notification_id);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(notification_id,
                    "ScreenCapture",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);

            Notification notification = builder.build(); // 获取构建好的Notification
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Uses notification id 110. Below Android O the service is not moved to the foreground
            // at all.
            startForeground(110, notification);//开始前台服务

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setUpVirtualDisplay() {
        // 获得一个 Surface 对象
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        mSurface = imageReader.getSurface();
        // Mirrors the screen at full screen size and density into the reader's surface. The null
        // handler passed to the listener below makes callbacks run on the calling thread's looper.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCapture",
                width, height, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mSurface, null, null);
        imageReader.setOnImageAvailableListener(new ImageAvailableListener(), null);

    }

    /**
     * Starts at 0, so the first frame always passes the five-second check in dumpImage. After a
     * capture it is pushed a day ahead, which skips the frames that follow.
     */
    private long startTime;

    private void dumpImage(Image image) {
        if (startTime + 1000 * 5 < System.currentTimeMillis()) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int width = image.getWidth();
            int height = image.getHeight();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Each row may carry extra bytes. For example, a width of 1080, a pixelStride of 4 and
            // a rowStride of 4352 give a rowPadding of 32, so the bitmap below is 1080 + 8 = 1088
            // pixels wide.
            int rowPadding = rowStride - pixelStride * width;

            // Create bitmap
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            // The copy includes the padding columns; the crop below takes columns only up to the
            // image width.
            bitmap.copyPixelsFromBuffer(buffer);
            Log.i(TAG, "copyPixelsFromBuffer croppedBitmap:" + croppedBitmap);
            int barHeight = WindowUtil.getNavigationBarHeight(this);
            int padding = (int) (barHeight / WindowUtil.getDensity(this));
            Log.i(TAG, "croppedBitmap barHeight:" + barHeight + ",padding:" + padding);
            // Cuts padding pixels from both sides. For example, a barHeight of 126 at a density of
            // 3 gives a padding of 42, so a 1080-wide frame becomes 996 wide starting at x = 42.
            croppedBitmap = Bitmap.createBitmap(bitmap, padding, 0, width - 2 * padding, height);
            croppedBitmap = ImageUtils.qualityCompress(croppedBitmap);
            // The frame is sent before the display is stopped.
            gotoUniEditImagePage();
            if (bitmap != null) {
                // Stopping the display after this single frame ends the capture, so one bind
                // produces one screenshot.
                stopScreenCapture();
                bitmap.recycle();
            }
            startTime += 1000 * 60 * 60 * 24;

        }
    }

    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // acquireLatestImage discards older queued frames and returns null when none is
                // ready.
                Image image = reader.acquireLatestImage();
                if (image == null || image.getPlanes() == null || image.getPlanes()[0].getBuffer() == null)
                    return;
                dumpImage(image);
                // Closing returns the buffer to the reader, which holds at most 3 images.
                image.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void stopScreenCapture() {
        Log.i(TAG, "stopScreenCapture");
        // A null display means capture has already stopped, so a repeated call does nothing.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        mVirtualDisplay = null;
        imageReader.close();
        imageReader = null;
    }

    private void gotoEditImagePage(String recordImgPath) {
        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtra(ExtralKey.RECORD_IMG_PATH, recordImgPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void gotoUniEditImagePage() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG at quality 100; the bytes are carried inside CaptureScreenEvent.
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        byte[] buffer = outputStream.toByteArray();
        CaptureScreenEvent captureScreenEvent = new CaptureScreenEvent(buffer);

        // The event is serialized to JSON and posted under the name onEventBack.
        MessageEventManager.postMsg(JsonUtil.toJson(captureScreenEvent), "onEventBack");
        // Recycled once it is encoded, so the static field is null after each capture.
        croppedBitmap.recycle();
        croppedBitmap = null;
        AgoraSdk.getInstance().gotoUnipageActivity();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        // Clearing hasBind and unregistering stop any further StartRecordScreenEvent from
        // restarting capture.
        hasBind = false;
        EventBus.getDefault().unregister(this);
        stopScreenCapture();
        // The display is released before the projection it was created from is stopped.
        tearDownMediaProjection();
        if (imageReader != null) {
            imageReader.close();
        }

        if (croppedBitmap != null) {
            croppedBitmap.recycle();
            croppedBitmap = null;
        }
        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
