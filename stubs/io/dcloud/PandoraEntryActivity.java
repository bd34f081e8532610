// Stand-in for the uni-app host's page activity (the host app is not served by any registry): it owns the
// page's WXSDKInstance, makes the registered modules and components for it, calls their @JSMethod methods the
// way JS does and forwards the activity's life, results and permission answers to the modules.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class PandoraEntryActivity extends Activity {

    /** Where the answers of JS callbacks go: the page's JS side. */
    public interface CallbackListener {
        void onCallback(String module, String method, Object data, boolean keepAlive);
    }

    private static final Map<String, Class<? extends WXModule>> MODULES = new LinkedHashMap<>();
    private static final Map<String, Class<? extends WXComponent>> COMPONENTS = new LinkedHashMap<>();

    private final Map<String, WXModule> mModules = new LinkedHashMap<>();
    private final Map<String, WXComponent> mComponents = new LinkedHashMap<>();
    private WXSDKInstance mInstance;
    private LinearLayout mPage;
    private CallbackListener mCallbackListener;

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) {
        MODULES.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) {
        COMPONENTS.put(type, componentClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = new LinearLayout(this);
        mPage.setOrientation(LinearLayout.VERTICAL);
        setContentView(mPage);
        mInstance = new WXSDKInstance(this);
        for (Map.Entry<String, Class<? extends WXModule>> entry : MODULES.entrySet()) {
            try {
                WXModule module = entry.getValue().newInstance();
                module.mWXSDKInstance = mInstance;
                mModules.put(entry.getKey(), module);
                module.onActivityCreate();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("module " + entry.getKey(), e);
            }
        }
    }

    public WXSDKInstance getInstance() {
        return mInstance;
    }

    public WXModule getModule(String name) {
        return mModules.get(name);
    }

    public WXComponent getComponent(String ref) {
        return mComponents.get(ref);
    }

    public void setCallbackListener(CallbackListener listener) {
        mCallbackListener = listener;
    }

    /** Calls a module method as JS does: arguments as JSON values, each JSCallback parameter answering to the listener. */
    public Object callModule(String module, String method, JSONArray args) {
        WXModule target = mModules.get(module);
        if (target == null) {
            throw new IllegalArgumentException("no module " + module);
        }
        return call(target, module, method, args);
    }

    /** Makes a registered component, puts its view on the page and gives it the page's attributes. */
    public WXComponent createComponent(String type, String ref, Map<String, Object> attrs) {
        Class<? extends WXComponent> componentClass = COMPONENTS.get(type);
        if (componentClass == null) {
            throw new IllegalArgumentException("no component " + type);
        }
        try {
            WXComponent component = componentClass
                    .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(mInstance, null, new BasicComponentData(ref, type, attrs));
            View view = component.createView();
            // Each component view is stacked vertically and given an equal share of the page
            // height, whatever its style says, whereas Weex lays views out from the page's styles.
            mPage.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            if (attrs != null && !attrs.isEmpty()) {
                component.updateAttrs(attrs);
            }
            mComponents.put(ref, component);
            return component;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("component " + type, e);
        }
    }

    public Object callComponent(String ref, String method, JSONArray args) {
        WXComponent target = mComponents.get(ref);
        if (target == null) {
            throw new IllegalArgumentException("no component " + ref);
        }
        return call(target, ref, method, args);
    }

    private Object call(Object target, String name, String method, JSONArray args) {
        int count = args == null ? 0 : args.size();
        Method found = null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getAnnotation(JSMethod.class) == null) {
                continue;
            }
            int values = 0;
            for (Class<?> type : m.getParameterTypes()) {
                values += type == JSCallback.class ? 0 : 1;
            }
            // JS may leave trailing arguments out; an overload taking exactly the given ones wins
            if (values == count || (values > count && found == null)) {
                found = m;
            }
        }
        if (found != null) {
            Method m = found;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSCallback.class) {
                    values[i] = callback(name, method);
                } else {
                    Object arg = args != null && next < args.size() ? args.get(next) : null;
                    next++;
                    values[i] = TypeUtils.castToJavaBean(arg == null && types[i].isPrimitive() ? 0 : arg, types[i]);
                }
            }
            try {
                // The method runs on the caller's thread whatever its JSMethod uiThread value
                // says, whereas Weex runs uiThread methods on the main thread.
                return m.invoke(target, values);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + "." + method, e);
            }
        }
        throw new IllegalArgumentException("no method " + name + "." + method);
    }

    private JSCallback callback(final String module, final String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                if (mCallbackListener != null) {
                    mCallbackListener.onCallback(module, method, data, false);
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (mCallbackListener != null) {
                    mCallbackListener.onCallback(module, method, data, true);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (WXModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (WXModule module : mModules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        for (WXModule module : mModules.values()) {
            module.onActivityDestroy();
        }
        super.onDestroy();
    }
}
