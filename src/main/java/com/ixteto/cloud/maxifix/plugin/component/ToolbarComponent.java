/*
 * Caches the title, leftData and rightData attributes as JSON strings and rebuilds the toolbar
 * from them whenever the attributes change. onCreate only reads the attributes; the view is
 * redrawn from updateAttrs, which reads them back through getAttrs() after super.updateAttrs has
 * run rather than from its argument. The host view registers this component as its listener, so
 * taps come back through onFireEvent and are sent out as Weex events.
 */
package com.ixteto.cloud.maxifix.plugin.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ixteto.cloud.maxifix.plugin.bean.TitleItem;
import com.ixteto.cloud.maxifix.plugin.bean.ToolBarItem;
import com.ixteto.cloud.maxifix.plugin.view.IxtetoToolBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weex component around IxtetoToolBar. It reads the title, leftData and rightData attributes and
 * relays toolbar taps to JS as events.
 */
public class ToolbarComponent extends WXComponent<IxtetoToolBar> implements IEventListener {

    private IxtetoToolBar mToolBar;
    private String mTitle;
    private String mLeftData;
    private String mRightData;
    private boolean isBack;

    public ToolbarComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this(instance, parent, 0, basicComponentData);
    }

    public ToolbarComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Each cast expects a String or nothing; a missing attribute gives null, which updateView
        // treats as empty.
        mTitle = (String) getAttrs().get("title");
        mLeftData = (String) getAttrs().get("leftData");
        mRightData = (String) getAttrs().get("rightData");
        Log.d("lgq", "onCreate: " + mTitle + " ");
    }

    @Override
    protected IxtetoToolBar initComponentHostView(@NonNull Context context) {
        mToolBar = new IxtetoToolBar(context);
        // Registering before the view is returned lets every tap the toolbar reports reach
        // onFireEvent.
        mToolBar.setListener(this);
        return mToolBar;
    }

    @Override
    public void updateAttrs(Map<String, Object> attrs) {
        super.updateAttrs(attrs);
        mTitle = (String) getAttrs().get("title");
        mLeftData = (String) getAttrs().get("leftData");
        mRightData = (String) getAttrs().get("rightData");
        Log.d("lgq", "updateAttrs: " + mTitle + " ");
        Log.d("lgq", "updateAttrs: " + mLeftData + " ");
        Log.d("lgq", "updateAttrs: " + mRightData + " ");

        updateView();
    }

    private void updateView() {
        // Nothing happens until initComponentHostView has created the toolbar.
        if (mToolBar != null) {
            // An empty title leaves the current title as it is, while the left and right sides are
            // always passed a list.
            if (!TextUtils.isEmpty(mTitle)) {
                TitleItem titleItem = new Gson().fromJson(mTitle, TitleItem.class);
                mToolBar.setTitleView(titleItem);
            }


            if (!TextUtils.isEmpty(mLeftData)) {
                // The TypeToken keeps the generic type List<ToolBarItem>, so Gson builds
                // ToolBarItem elements instead of generic maps.
                Type type = new TypeToken<List<ToolBarItem>>() {
                }.getType();
                ArrayList<ToolBarItem> list = new Gson().fromJson(mLeftData, type);
                mToolBar.initLeftView(list);
            } else {
                // Missing or empty leftData still calls initLeftView, with an empty list; e.g.
                // leftData changing from a one-item array to "" hands the toolbar zero items.
                mToolBar.initLeftView(new ArrayList<>(0));
            }

            if (!TextUtils.isEmpty(mRightData)) {
                Type type = new TypeToken<List<ToolBarItem>>() {
                }.getType();
                ArrayList<ToolBarItem> list = new Gson().fromJson(mRightData, type);
                mToolBar.initRightView(list);
            } else {
                // Same rule as the left side: absent rightData passes an empty list.
                mToolBar.initRightView(new ArrayList<>(0));
            }
        }

    }


    @Override
    public void onFireEvent(String event, String id) {
        // Example: onFireEvent("tap", "save") fires the Weex event "tap" with the parameters
        // {detail: {id: "save"}}.
        Map<String, Object> detail = new HashMap<>();
        detail.put("id", id);
        Map<String, Object> params = new HashMap<>();
        params.put("detail", detail);
        fireEvent(event, params);
    }
}
