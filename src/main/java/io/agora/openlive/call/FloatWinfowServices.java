/*
 * Shows a draggable floating overlay window that renders one remote user's video over other apps.
 * Binding drives the setup: onBind registers with EventBus, which delivers any pending sticky
 * RemoteUidEvent and so sets uid. It then adds the overlay window and attaches that uid's remote
 * video to the grid. Tapping the window posts VisibleCallEvent with the uid, while dragging moves
 * the window and suppresses the tap. onDestroy removes the window and unregisters.
 */
package io.agora.openlive.call;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.zenranix.common.MediaConst;
import com.zenranix.common.callevent.RemoteUidEvent;
import com.zenranix.common.callevent.VisibleCallEvent;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.Constants;
import io.agora.openlive.R;
import io.agora.openlive.ui.VideoGridContainer;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatWinfowServices extends Service {
    private static final String TAG = "FloatWinfowServices";

    private WindowManager.LayoutParams wmParams;
    private WindowManager winManager;
    private LayoutInflater inflater;
    private View mFloatingLayout;
    /**
     * Raw screen coordinates at finger down and up, compared on release to tell a tap from a drag.
     */
    private int mStartX, mStartY, mStopX, mStopY;
    /**
     * Last raw touch position during a drag; each move shifts the window by the delta from it.
     */
    private int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY;
    private int mTouchStoptX, mTouchStoptY;
    /**
     * True once the finger has moved at least 2 pixels between down and up; onTouch returns it.
     */
    private boolean isMove;
    private VideoGridContainer videoGridContainer;
    /**
     * Remote user whose video is shown; set only from RemoteUidEvent and zero until one arrives.
     */
    private int uid;


    /**
     * Lets a bound client reach this service instance directly.
     */
    public class MyBinder extends Binder {
        public FloatWinfowServices getService() {
            return FloatWinfowServices.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Register must come first. On the main thread, EventBus hands a pending sticky
        // RemoteUidEvent to RefreshRemoteUid during registration, so uid is set before
        // initFloating uses it.
        EventBus.getDefault().register(this);
        // The window must exist before initFloating runs, because initFloating reads
        // mFloatingLayout and videoGridContainer, which are created here.
        initWindow();
        initFloating();
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initFloating() {
        mFloatingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick:" + isMove);
                // Lets the call screen become visible again for this remote user.
                EventBus.getDefault().post(new VisibleCallEvent(uid));
            }
        });
        Log.i(TAG, "initFloating uid:" + uid);
        mFloatingLayout.setOnTouchListener(new FloatingListener());
        // Remote rendering only; local is false, so the canvas is bound to uid.
        SurfaceView surface = prepareRtcVideo(uid, false);
        videoGridContainer.setViewMediaType(MediaConst.ViewMediaType.TYPE_ONLY_VIEW_REMOTE);

        videoGridContainer.addUserVideoSurface(uid, surface, false);
    }

    /**
     * Creates an Agora render surface and binds it either to the local camera (canvas uid 0) or to
     * the given remote uid. Hidden mode fills the view and crops, and the mirror mode is looked up
     * by the index stored in the engine config.
     */
    protected SurfaceView prepareRtcVideo(int uid, boolean local) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        if (local) {
            AgoraSdk.getInstance().rtcEngine().setupLocalVideo(new VideoCanvas(surface,
                    VideoCanvas.RENDER_MODE_HIDDEN, 0,
                    Constants.VIDEO_MIRROR_MODES[AgoraSdk.getInstance().engineConfig().getMirrorLocalIndex()]));
        } else {
            AgoraSdk.getInstance().rtcEngine().setupRemoteVideo(new VideoCanvas(surface,
                    VideoCanvas.RENDER_MODE_HIDDEN, uid,
                    Constants.VIDEO_MIRROR_MODES[AgoraSdk.getInstance().engineConfig().getMirrorRemoteIndex()]));
        }
        return surface;
    }

    private void initWindow() {
        winManager = (WindowManager) getApplication().getSystemService(Service.WINDOW_SERVICE);
        wmParams = this.getWindowParams();

        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner, so
        // the window starts at (50, 210).
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 50;
        wmParams.y = 210;

        inflater = LayoutInflater.from(getApplicationContext());
        mFloatingLayout = inflater.inflate(R.layout.small_call, null);
        videoGridContainer = mFloatingLayout.findViewById(R.id.small_video_grid_layout);
        // Adding an overlay of these window types needs the draw-over-other-apps permission;
        // without it the window manager refuses the view.
        winManager.addView(mFloatingLayout, wmParams);
    }

    private WindowManager.LayoutParams getWindowParams() {
        // Also assigns the field, so the returned object is the same instance that the drag code
        // later updates.
        wmParams = new WindowManager.LayoutParams();
        //设置type.系统提示型窗口，一般都在应用程序窗口之上.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        }
        //设置flags. 不可聚焦.
        //设置 FLAG_NOT_TOUCH_MODAL 不阻塞事件传递到后面的窗口
        wmParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //设置悬浮窗口长宽数据.
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onBind having set winManager and added mFloatingLayout.
        winManager.removeView(mFloatingLayout);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void RefreshRemoteUid(RemoteUidEvent event) {
        // Removing the sticky event keeps a later registration from receiving the same uid again.
        EventBus.getDefault().removeStickyEvent(event);
        Log.i(TAG, "RefreshRemoteUid uid:" + event.uid);
        uid = event.uid;
    }

    /**
     * Drags the window with the finger. Returning true consumes a gesture that moved, which stops
     * the View's own click handling; a tap returns false, so onClick still fires.
     */
    private class FloatingListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_MOVE:

                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Applies the raw-screen delta since the previous event; for example, moving
                    // from x 300 to 310 shifts wmParams.x from 50 to 60.
                    wmParams.x += mTouchCurrentX - mTouchStartX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    winManager.updateViewLayout(mFloatingLayout, wmParams);
                    // Resetting the reference point makes each move event add only its own
                    // increment.
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;

                    // These view-relative values are overwritten with raw coordinates on
                    // ACTION_UP.
                    mStopX = (int) event.getX();
                    mStopY = (int) event.getY();


                    break;
                case MotionEvent.ACTION_UP:
                    mTouchStoptX = (int) event.getRawX();
                    mTouchStoptY = (int) event.getRawY();
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    //判断按下手指和松开手指的坐标如果超过2个像素便判断为true;
                    //这里主要防止手机稍微滑动一点点便能打开对应activity的问题。
                    if ((Math.abs(mStartX - mStopX) >= 2) || (Math.abs(mStartY - mStopY) >= 2)) {
                        // Example: down at (100, 200) and up at (101, 203) gives dy 3, so it
                        // counts as a drag; up at (101, 201) stays a tap.
                        isMove = true;
                    }
                    break;
            }
            //如果isMove为true，说明View被拖动,return true，View自行处理触摸事件；
            return isMove;
        }
    }
}
