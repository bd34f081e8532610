/*
 * Weex component that hosts a TakePictureLayout and lets JS start a capture through the
 * takePicture method. The capture callback passes each non-empty path to a handler bound to the
 * main looper, tagged as message 100. That handler fires an onPath event with the path under
 * detail.androidPath, so the event always leaves from the main thread, whichever thread the
 * callback runs on. takePicture uses the layout stored by initComponentHostView, so the host view
 * must exist before JS calls it.
 */
package com.ixteto.cloud.maxifix.plugin.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.maxifix.plugin.ui.camera.IPictureCallBack;
import com.ixteto.cloud.maxifix.plugin.ui.camera.TakePictureLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class TakePictureComponent extends WXComponent<TakePictureLayout> {

    private TakePictureLayout mLayout;

    /**
     * The value 100 is the tag shared with the sender in takePicture; changing it on one side only
     * would stop onPath from firing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                String path = (String) msg.obj;
                LogUtil.d("androidPath: " + path);

                // JS receives the parameters {detail: {androidPath: path}}, e.g.
                // detail.androidPath is the saved file path.
                Map<String, Object> detail = new HashMap<>();
                detail.put("androidPath", path);
                Map<String, Object> params = new HashMap<>();
                params.put("detail", detail);
                fireEvent("onPath", params);

            }
        }
    };

    public TakePictureComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    public TakePictureComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }


    @Override
    protected TakePictureLayout initComponentHostView(@NonNull Context context) {
        LogUtil.d("initComponentHostView");
        mLayout = new TakePictureLayout(context);
        return mLayout;
    }

    @JSMethod(uiThread = true)
    public void takePicture() {
        LogUtil.d("takePicture");
        mLayout.takePhoto(new IPictureCallBack() {
            @Override
            public void onPicture(String path, String res) {
                // A null or empty path sends no message, so a capture that yields no path produces
                // no onPath event.
                if (!TextUtils.isEmpty(path)) {
                    Message message = new Message();
                    message.what = 100;
                    message.obj = path;
                    mHandler.sendMessage(message);
                }
            }
        });
    }


}
