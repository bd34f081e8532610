/*
 * Wires the in-call control bar of CallActivity: call timer, end-call button, optional orientation
 * toggle, header image and capture button. Which controls appear depends on the view-media type
 * and on whether the device is a tablet. The bar starts hidden; the activity shows it with
 * setVisible, drives the timer through startTime and stoptTime, and calls finilize to stop the
 * counter and drop the capture listener.
 */
package io.agora.openlive.ui;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zenranix.common.MediaConst;

import io.agora.openlive.AgoraSdk;
import io.agora.openlive.R;
import io.agora.openlive.activities.CallActivity;
import io.agora.openlive.call.TimeCounter;
import io.agora.openlive.utils.FastClickUitl;

public class MediaBarView {
    private View mediaBarLayout;
    private TextView tvTime;
    private TimeCounter timeCounter;
    private int viewMediaType;
    private ImageView headerIcon;
    private LinearLayout layout_graffiti;
    private View switchCameraLayout;

    private ImageButton btnEndCall;
    private ImageButton btnSwitchScreen;
    private boolean vertialScreen = true;
    private boolean isPad;

    public MediaBarView(int viewMediaType, boolean isPad, CallActivity activity) {
        this.viewMediaType = viewMediaType;
        this.isPad = isPad;

        mediaBarLayout = activity.findViewById(R.id.layout_media_bar);
        // Stays hidden until setVisible is called, even though its children are set up below.
        mediaBarLayout.setVisibility(View.GONE);

        tvTime = activity.findViewById(R.id.call_time);
        timeCounter = new TimeCounter(tvTime);
        switchCameraLayout =  activity.findViewById(R.id.layout_switch_camera);
        // The camera-switch control is offered only when viewing the local stream.
        if (viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) {
            switchCameraLayout.setVisibility(View.VISIBLE);
        } else {
            switchCameraLayout.setVisibility(View.GONE);
        }

        btnEndCall = activity.findViewById(R.id.btn_endcall);
        btnEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.endCall(1);
            }
        });

        btnSwitchScreen = activity.findViewById(R.id.btn_switch_screen);
        // findViewById returns null when the current layout has no such button, so the toggle is
        // optional; when present it is shown only for the remote-only view type.
        if(btnSwitchScreen != null) {
            Log.i("btnSwitchScreen", "viewMediaType:" + viewMediaType);
            btnSwitchScreen.setVisibility((viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_REMOTE) ? View.VISIBLE : View.GONE);
            btnSwitchScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts portrait; for example, the first tap sets vertialScreen to false,
                    // pads the bar by hscreen_bottom and requests landscape, and the next tap
                    // restores vscreen_bottom and portrait.
                    vertialScreen = !vertialScreen;
                    int bottomMargin = vertialScreen ? (int) activity.getResources().getDimension(R.dimen.vscreen_bottom) : (int) activity.getResources().getDimension(R.dimen.hscreen_bottom);
                    if (vertialScreen) {
                        mediaBarLayout.setPadding(0, 0, 0, bottomMargin);
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        mediaBarLayout.setPadding(0, 0, 0, bottomMargin);
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            });
        }

        headerIcon = activity.findViewById(R.id.header_icon);
        // With no header URL the ImageView keeps its layout image; otherwise Glide shows
        // expert_header while loading and caches the result on disk.
        String headerUrl = AgoraSdk.getInstance().engineConfig().getHeaderUrl();
        if (!TextUtils.isEmpty(headerUrl)) {
            Glide.with(activity).load(headerUrl).placeholder(R.drawable.expert_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(headerIcon);
        }
        layout_graffiti = activity.findViewById(R.id.layout_graffiti);
        // Capture is hidden on tablets and in local-only view, so it appears only on phones for
        // the other view types.
        layout_graffiti.setVisibility((isPad || viewMediaType == MediaConst.ViewMediaType.TYPE_ONLY_VIEW_LOCAL) ? View.GONE : View.VISIBLE);
        layout_graffiti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takeCapture runs only when FastClickUitl.isFastClick() returns true.
                if (FastClickUitl.isFastClick()) {
                    activity.takeCapture();
                }
            }
        });
    }

    public void setPaddingBottom(int bottomMargin) {
        // Sets the bottom margin rather than padding, and requires the bar's parent to be a
        // RelativeLayout; any other layout params type throws ClassCastException here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mediaBarLayout.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        mediaBarLayout.setLayoutParams(layoutParams);
    }

    public void setVisible(int visibility) {
        if (mediaBarLayout != null) {
            mediaBarLayout.setVisibility(visibility);
        }
    }

    public void startTime() {
        if (timeCounter != null) {
            timeCounter.startTime();
        }
    }

    public void stoptTime() {
        if (timeCounter != null) {
            timeCounter.stopTime();
        }
    }

    public String getCallTime() {
        if (timeCounter != null) {
            return timeCounter.getCallTime();
        }
        // Zero-duration text returned when there is no counter.
        return "00:00:00";
    }

    public void finilize() {
        if (timeCounter != null) {
            timeCounter.finilize();
        }
        // Removing this listener drops its reference to the activity; the end-call and
        // switch-screen listeners stay attached.
        layout_graffiti.setOnClickListener(null);
    }
}
