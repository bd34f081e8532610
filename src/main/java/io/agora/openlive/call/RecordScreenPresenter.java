/*
 * Manages the call screen's shrink-to-floating-window flow and the screen-capture permission and
 * binding flow. EventBus links it to the capture service. The service posts
 * RequestRecordPermissEvent, and this class launches that intent through ScreenHandler. The
 * activity result is then handed back through handleGainedRecordPermission, which forwards it to
 * the service as GainedRecordPermissEvent. Binding state for the float and record services is
 * tracked in hasBindFloat and hasBindRecord. destroy must be called to unbind both services and
 * unregister from EventBus.
 */
package io.agora.openlive.call;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zenranix.common.callevent.GainedRecordPermissEvent;
import com.zenranix.common.callevent.RemoteUidEvent;
import com.zenranix.common.callevent.RequestRecordPermissEvent;
import com.zenranix.common.callevent.StartRecordScreenEvent;
import com.zenranix.common.callevent.VisibleCallEvent;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.activities.CallActivity;
import io.agora.openlive.ui.GlobalDialogSingle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @describe 录屏管理类
 */

public class RecordScreenPresenter {
    private static final String TAG = "RecordScreenPresenter";
    private ScreenHandler screenHandler;
    /**
     * Static, so it is shared by every presenter. bindRecordService tags its runnable with the
     * instance as token, so destroy removes only that instance's pending bind.
     */
    private static Handler handler = new Handler();

    public RecordScreenPresenter(ScreenHandler screenHandler) {
        this.screenHandler = screenHandler;
        // Registering here lets the @Subscribe handlers receive events from construction on; only
        // destroy unregisters.
        EventBus.getDefault().register(this);
    }

    public void toSmallScreen(final Activity activity, int remoteUid) {

        // Posted sticky before the permission check, so a subscriber that registers later still
        // gets the uid. Below Android M this post is the only thing the method does.
        EventBus.getDefault().postSticky(new RemoteUidEvent(remoteUid));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已经开启了悬浮窗权限
            if (!Settings.canDrawOverlays(activity)) {
                Toast.makeText(activity, "当前无权限，请授权",Toast.LENGTH_SHORT).show();
                new GlobalDialogSingle(activity, "", "当前未获取悬浮窗权限", "去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, 0);
                    }
                }).show();
            } else {
                // The activity window is hidden before binding the float service; handleViewCall
                // asks ScreenHandler to show it again.
                activity.setVisible(false);
                bindFloatService();
            }
        }
    }

    @Subscribe
    public void handleViewCall(VisibleCallEvent event) {
        // hasBindFloat turns true when bindService returns, also before onServiceConnected.
        if (hasBindFloat) {
            unBindFloatService();
        }
        screenHandler.setVisible(true);
    }

    /**
     * Mirrors the boolean from bindService and is cleared on disconnect or unbind; it keeps
     * unbindService from being called when no bind succeeded.
     */
    private boolean hasBindFloat = false;

    private FloatWinfowServices floatWinfowServices;

    ServiceConnection mFloatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatWinfowServices.MyBinder b = (FloatWinfowServices.MyBinder) service;
            floatWinfowServices = b.getService();
            Log.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected " + name);
            floatWinfowServices = null;
            hasBindFloat = false;
        }
    };

    public void bindFloatService() {
        Intent intent = new Intent(AgoraSdk.getApplication(), FloatWinfowServices.class);
        // bindService returns false when the service cannot be bound, and in that case no unbind
        // is attempted later.
        hasBindFloat = AgoraSdk.getApplication().bindService(intent, mFloatServiceConnection, Context.BIND_AUTO_CREATE);
    }


    public void unBindFloatService() {
        Log.i(TAG, "");
        // Makes repeated calls, such as from handleViewCall followed by destroy, no-ops after the
        // first.
        if (hasBindFloat) {
            floatWinfowServices = null;
            AgoraSdk.getApplication().unbindService(mFloatServiceConnection);
            hasBindFloat = false;
        }
    }

    @Subscribe()
    public void handleRecordPermiss(RequestRecordPermissEvent event) {
        Log.i(TAG, "handleRecordPermiss:"+event);
        // The intent is the one the capture service built with createScreenCaptureIntent. The
        // result comes back to the ScreenHandler's host under REQUEST_MEDIA_PROJECTION.
        screenHandler.startActivityForResult(event.data, CallActivity.REQUEST_MEDIA_PROJECTION);
    }


    private boolean hasBindRecord = false;
    private RecordScreenService recordScreenService;


    ServiceConnection mRecordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecordScreenService.RecordBinder b = (RecordScreenService.RecordBinder) service;
            recordScreenService = b.getService();
            Log.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected " + name);
            recordScreenService = null;
            hasBindRecord = false;
        }
    };

     public void bindRecordService(){
         // The bind runs 100 ms later, with this instance as token so destroy can cancel it.
         handler.postAtTime(new Runnable() {

             @Override
             public void run() {
                 // Posted sticky on every run. If the service is already bound it receives the
                 // event and restarts capture. If the service is created only now, the sticky
                 // delivery arrives while its hasBind is false and is ignored, and onBind starts
                 // the capture instead.
                 EventBus.getDefault().postSticky(new StartRecordScreenEvent());
                 // An existing bind is kept, so the service is not bound a second time.
                 if (hasBindRecord) return;
                 Intent intent = new Intent(AgoraSdk.getApplication(), RecordScreenService.class);
                 hasBindRecord = AgoraSdk.getApplication().bindService(intent, mRecordServiceConnection, Context.BIND_AUTO_CREATE);

             }
         }, this, SystemClock.uptimeMillis() + 100);
    }

    public void unBindRecordService() {
        Log.i(TAG, "");
        if (hasBindRecord) {
            recordScreenService = null;
            AgoraSdk.getApplication().unbindService(mRecordServiceConnection);
            hasBindRecord = false;
        }
    }


    public void handleGainedRecordPermission(final int resultCode, final Intent data) {

        // The permission result reaches the service 400 ms later through GainedRecordPermissEvent.
        // That handler uses the default thread mode, so it runs on this handler's thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                EventBus.getDefault().post(new GainedRecordPermissEvent(resultCode, data));

            }
        }, 400);

    }

    public void destroy() {
        // Pending bind runnables are removed first, so none can bind again after the unbinds
        // below.
        handler.removeCallbacksAndMessages(this);
        unBindFloatService();
        unBindRecordService();
        EventBus.getDefault().unregister(this);
    }

}
