/*
 * Lets Weex pages write logs. Console lines go through Log and LogUtil, while log(tag, message)
 * and writeLog hand file writes to FileLogUtil on one background thread. init sets up ModuleLog
 * with a server host, token and user id.
 */
package com.ixteto.cloud.maxifix.plugin.module;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.module.log.ModuleLog;
import com.ixteto.cloud.module.log.util.FileLogUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogModule extends WXModule {

    /**
     * A single thread runs file writes one at a time, in submission order, off the calling thread.
     */
    private ExecutorService mExecutors = Executors.newSingleThreadExecutor();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    public LogModule() {
        LogUtil.d("LogModule init: ");
    }

    @JSMethod()
    public void init(JSONObject params) {
        LogUtil.d("init: " + params.getString("host"));
        String host = params.getString("host");
        String token = params.getString("token");
        String userId = params.getString("userId");
        boolean isUpload = params.getBooleanValue("isUpload");
        // Without a host, ModuleLog is left untouched. Token and userId may be null and are passed
        // as is, and network setup runs before schedule.
        if(!TextUtils.isEmpty(host)) {
            ModuleLog.getInstance().initNetWork(host, token, userId);
            ModuleLog.getInstance().schedule(mWXSDKInstance.getContext(), host);
        }
    }

    @JSMethod()
    public void log(String message) {
        Log.d("ixteto-plugin", "log: " + message);
    }

    @JSMethod()
    public void log(final String tag, final String message) {
        LogUtil.d(tag + "  " + message);
        mExecutors.execute(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads mWXSDKInstance when it runs, not when it is queued.
                FileLogUtil.writeLogFile(mWXSDKInstance.getContext(), tag, message);
            }
        });
    }

    @JSMethod()
    public void writeLog(final String tag, final JSONObject object) {
        LogUtil.d(tag + "  " + object.toJSONString());
        mExecutors.execute(new Runnable() {
            @Override
            public void run() {
                // Only the JSON text goes to the file; the tag appears in the console line above.
                FileLogUtil.writeLogFile(mWXSDKInstance.getContext(), object.toJSONString());
            }
        });
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        LogUtil.d("LogModule Destroy: ");
    }
}
