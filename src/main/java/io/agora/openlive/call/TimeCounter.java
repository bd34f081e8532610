/*
 * Displays elapsed call time as HH:MM:SS in a TextView, updated once a second by a handler that
 * schedules its own next tick. startTime begins ticking and stopTime cancels queued ticks. The
 * last formatted text stays available through getCallTime.
 */
package io.agora.openlive.call;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import java.text.DecimalFormat;

public class TimeCounter {

    /**
     * Set only while zero, on the first tick. stopTime does not clear it, so a later startTime
     * keeps counting from the first start.
     */
    private long baseTimer;
    private boolean bStart = false;
    private String callTime = "";
    private TextView timeView;

    public TimeCounter(TextView timeView) {
        this.timeView =timeView;
    }


    public synchronized void startTime() {
        if (bStart)
            return;

        bStart = true;
        // Queued ticks are removed before the first one is scheduled, so only one chain of ticks
        // runs.
        timeHandler.removeCallbacksAndMessages(null);
        Message tmsg = Message.obtain(timeHandler, 1);
        timeHandler.sendMessageDelayed(tmsg, 1000);
    }

    public void stopTime() {
        bStart = false;
        timeHandler.removeCallbacksAndMessages(null);
    }

    public String getCallTime(){
        return callTime;
    }

    Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (0 == baseTimer)
                baseTimer = SystemClock.elapsedRealtime();

            // Whole seconds since baseTimer. For example, a dt of 3725 gives 3725 / 3600 = 1,
            // (3725 / 60) % 60 = 2 and 3725 % 60 = 5, which shows as 01:02:05.
            int dt = (int) ((SystemClock.elapsedRealtime() - baseTimer) / 1000);

            String hh = new DecimalFormat("00").format(dt / 3600);
            String mm = new DecimalFormat("00").format((dt / 60) % 60);
            String ss = new DecimalFormat("00").format(dt % 60);

            callTime = hh + ":" + mm + ":" + ss;

            if (null != timeView)
                timeView.setText(callTime);

            Message dmsg = Message.obtain();
            dmsg.what = 0;
            // Each tick schedules the next one a second later until stopTime or finilize removes
            // it.
            sendMessageDelayed(dmsg, 1000);
        }
    };

    /**
     * Removes queued ticks without clearing bStart, so a later startTime returns early.
     */
    public void finilize(){
        if (null != timeHandler) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }
}
