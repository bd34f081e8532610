/*
 * Drives the pre-connection overlay of a call screen. On construction it shows the loading layout,
 * fills in the peer's header name and picks the caller or callee variant by role. The caller sees
 * a cancel panel and the callee a reject and join panel; each button only delegates to
 * CallActivity. setVisible later toggles the whole overlay.
 */
package io.agora.openlive.ui;

import android.view.View;
import android.widget.TextView;

import com.zenranix.common.MediaConst;

import io.agora.openlive.R;
import io.agora.openlive.activities.CallActivity;

public class LoadingView {
    private int role;
    private View loadingLayout;
    private View loadingSend;
    private View loadingReceive;
    private View btnCancle;
    private View btnReject;
    private View btnJoin;
    private TextView headerName;
    private TextView headerTxt;

    public LoadingView(int role, CallActivity activity, String headerNameTxt) {
        this.role = role;
        loadingLayout = activity.findViewById(R.id.layout_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingSend = activity.findViewById(R.id.layout_loading_start);
        loadingReceive = activity.findViewById(R.id.layout_loading_receive);
        btnCancle = activity.findViewById(R.id.cancle_call);
        btnReject = activity.findViewById(R.id.reject_call);
        btnJoin = activity.findViewById(R.id.join_call);
        headerName = activity.findViewById(R.id.header_name);
        headerTxt = activity.findViewById(R.id.header_txt);
        headerName.setText(headerNameTxt);
        // Any role other than CALL_ORIGINATOR is treated as the receiver, which shows the receive
        // panel and its own header text.
        if (role == MediaConst.CallRole.CALL_ORIGINATOR) {
            loadingSend.setVisibility(View.VISIBLE);
            loadingReceive.setVisibility(View.GONE);
            headerTxt.setText(R.string.call_connect);
        } else {
            loadingSend.setVisibility(View.GONE);
            loadingReceive.setVisibility(View.VISIBLE);
            headerTxt.setText(R.string.call_connect_recv);
        }

        // Listeners are attached to all three buttons whatever the role; only panel visibility
        // decides which ones can be tapped.
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and reject end the call through the same method but pass different codes,
                // 2 here and 5 for reject.
                activity.endCall(2);
            }
        });
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.joinCall();
            }
        });
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.endCall(5);
            }
        });
    }

    public void setVisible(int visibility) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(visibility);
        }
    }
}
