/*
 * Bridges call events to a CallHandler. It subscribes to EventBus for network-state, graffiti and
 * end-call events and forwards each to the handler, and it posts JSON-encoded call results through
 * MessageEventManager. One Timer runs a one-second countdown that ends the call with type 3 when
 * it reaches zero; losing the network starts the countdown and regaining it stops it. Screen
 * capture and record-permission results go to a RecordScreenPresenter. Call finilize when done, to
 * unregister from EventBus and stop the timer thread.
 */
package io.agora.openlive.call;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenranix.common.MessageEventManager;
import com.zenranix.common.callevent.CancelCallEvent;
import com.zenranix.common.callevent.ConnectTimeoutEvent;
import com.zenranix.common.callevent.EndCallEvent;
import com.zenranix.common.callevent.GraffitiBackEvent;
import com.zenranix.common.callevent.NetWorkStateEvent;
import com.zenranix.common.callevent.NoPermissionEvent;
import com.zenranix.common.callevent.ReceivedInviteCallEvent;
import com.zenranix.common.callevent.RejectCallEvent;
import com.zenranix.common.utils.JsonUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CallPresenter {
    public static final int ITMEOUT = 60;//60
    private static final String TAG = "CallPresenter";
    private Timer timer = new Timer();
    private TimerTask task;
    private CallHandler callHandler;
    /**
     * Seconds left in the countdown; decremented on the Timer thread and reset by start and stop.
     */
    private int timeCount =  ITMEOUT;
    public static final int NET_ITMEOUT = 20;

    /**
     * Guards startCountTimer so that a second call while a countdown runs is ignored rather than
     * restarting it.
     */
    private volatile boolean hasStartTimer;
    private RecordScreenPresenter recordScreenPresenter;

    public CallPresenter(BaseInterface baseInterface) {
        // The same object is cast to CallHandler here and to ScreenHandler below, so it must
        // implement both or a ClassCastException is thrown.
        this.callHandler = (CallHandler) baseInterface;
        // Registration happens in the constructor; finilize does the matching unregister.
        EventBus.getDefault().register(this);

        recordScreenPresenter = new RecordScreenPresenter((ScreenHandler) baseInterface);
    }

    /**
     * Types 1 to 6 map to end, cancel, connect-timeout, received-invite, reject and no-permission
     * events; only type 1 uses content.
     */
    public void sendCallBackMsg(int type, String content) {
        String msg = null;
        switch (type) {
            case 1:
                msg = JsonUtil.toJson(new EndCallEvent(content));
                break;
            case 2:
                msg = JsonUtil.toJson(new CancelCallEvent());
                break;
            case 3:
                msg = JsonUtil.toJson(new ConnectTimeoutEvent());
                break;
            case 4:
                msg = JsonUtil.toJson(new ReceivedInviteCallEvent());
                break;
            case 5:
                msg = JsonUtil.toJson(new RejectCallEvent());
                break;
            case 6:
                msg = JsonUtil.toJson(new NoPermissionEvent());
                break;
        }
        Log.i(TAG, "sendCallBackMsg type:" + type + ",content:" + msg);
        // Any other type leaves msg null, so nothing is posted.
        if (!TextUtils.isEmpty(msg)) {
            MessageEventManager.postMsg(msg, "onEventBack");
        }
    }

    public synchronized void startCountTimer(int timeout) {
        Log.i(TAG, "startCountTimer: hasStartTimer:" + hasStartTimer);

        if (!hasStartTimer) {
            hasStartTimer = true;
            timeCount = timeout;

            task = new TimerTask() {
                @Override
                public void run() {
                    timeCount--;
                    Log.i(TAG, "time :" + timeCount);
                    if (timeCount <= 0) {
                        // Stops first, so hasStartTimer is cleared and the task is cancelled
                        // before the handler is told the call timed out with type 3.
                        stopCounterTimer();
                        if (callHandler != null) {
                            callHandler.endCall(3);
                        }
                    }
                }
            };
            // The initial delay is timeCount milliseconds, then there is one tick per second. With
            // timeout 20, the first tick comes after 20 ms and leaves 19. The twentieth tick comes
            // about 19 s later, reaches 0 and ends the call.
            timer.schedule(task, timeCount, 1000);
        }
    }

    public synchronized void stopCounterTimer() {
        Log.i(TAG, "stopCounterTimer:");
        // Leaves the shared Timer alive so that a later startCountTimer can schedule a fresh task.
        timeCount = 0;
        hasStartTimer = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Subscribe
    public void netWorkChange(NetWorkStateEvent stateEvent) {
        Log.i(TAG, "netWorkChange:" + stateEvent.getNetworkState());

        // -1: no network
        if (stateEvent.getNetworkState() == -1) {
            // Repeated no-network events do not extend the countdown, because startCountTimer
            // ignores calls while one is running.
            startCountTimer(NET_ITMEOUT);
        } else {
            // Any state other than -1 cancels a running countdown.
            stopCounterTimer();
        }
    }

    @Subscribe
    public void GraffitiBack(GraffitiBackEvent event) {
        Log.i(TAG, "GraffitiBack:" + event.getImages());
        if (callHandler != null) {
            callHandler.GraffitiBack(event.getImages());
        }
    }

    @Subscribe
    public void endCall(EndCallEvent event) {
        Log.i(TAG, "endCall event:" + event + ",callHandler:" + callHandler);

        if (callHandler != null) {
            callHandler.endCall();
        }
    }

    public void finilize() {
        stopCounterTimer();

        EventBus.getDefault().unregister(this);
        hasStartTimer = false;
        timeCount = 0;
        // Cancelling the Timer ends its thread for good; startCountTimer must not be called
        // afterwards, because scheduling on a cancelled Timer throws IllegalStateException.
        timer.cancel();
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (recordScreenPresenter != null) {
            recordScreenPresenter.destroy();
        }
    }

    public void handleGainedRecordPermission(int requestCode, Intent intent) {
        if (recordScreenPresenter != null) {
            recordScreenPresenter.handleGainedRecordPermission(requestCode, intent);
        }
    }

    public void takeCapture() {
        if ( recordScreenPresenter!=null){
            recordScreenPresenter.bindRecordService();
        }
    }
}
