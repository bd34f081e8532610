/*
 * Weex component whose native view is a SplashView built for the context passed to
 * initComponentHostView. The three-argument constructor delegates with type 0. The component reads
 * no attributes and fires no events, so the view alone decides what is shown.
 */
package com.ixteto.cloud.maxifix.plugin.component;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ixteto.cloud.maxifix.plugin.view.SplashView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public class SplashComponent extends WXComponent<SplashView> {

    public SplashComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    public SplashComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    @Override
    protected SplashView initComponentHostView(@NonNull Context context) {
        return new SplashView(context);
    }

}
