/*
 * Base activity that routes two kinds of asynchronous input into hooks that subclasses override.
 * Messages posted to its handler reach processMessage, and event-bus events delivered on the main
 * thread reach doNotify; in this class both hooks are empty. BaseHandler holds the activity only
 * through a weak reference, so a message that arrives after the activity has been collected is
 * dropped. requestWritePermission asks for camera, audio recording and external-storage write
 * under one request code. onRequestPermissionsResult then counts the grants and either shows a
 * dialog that finishes the activity or calls showMediaPermission when all three were granted.
 */
package com.ixteto.cloud.maxifix.plugin.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.eventbus.BusEvent;
import com.ixteto.cloud.maxifix.plugin.eventbus.INotify;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements INotify {

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * the activity, so processMessage runs on that thread.
     */
    private BaseHandler mHandler = new BaseHandler(this);

    /**
     * The same code must be sent by requestWritePermission and matched in
     * onRequestPermissionsResult; results carrying any other code are handed only to super.
     */
    private final int GET_PERMISSION_REQUEST = 256; //权限申请自定义码

    /**
     * 处理接收到的消息
     */
    protected void processMessage(Message msg) {

    }

    protected void doNotify(BusEvent event) {

    }

    public BaseHandler getHandler() {
        return mHandler;
    }

    /**
     * Static, so it holds no implicit reference to the activity; the weak reference is its only
     * link, and handleMessage skips the message once that reference is cleared.
     */
    public static class BaseHandler extends Handler {
        private WeakReference<BaseActivity> mActivity;

        BaseHandler(BaseActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }

    /**
     * Reached only from onRequestPermissionsResult, when all three requested permissions come back
     * granted.
     */
    public void showMediaPermission() {

    }

    protected void requestWritePermission() {
        // A request is made if at least one of the three is missing; when all are already granted
        // nothing is requested, no result callback follows, and showMediaPermission is not called
        // from here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, GET_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array skips all handling, so neither the dialog nor
        // showMediaPermission runs.
        if (requestCode == GET_PERMISSION_REQUEST && grantResults.length >= 1) {
            // Counts granted entries, indexed in the order they were requested: camera, audio,
            // storage. Example: camera and audio granted but storage denied gives 2, which is
            // below 3, so the dialog is shown.
            int result = 0;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result++;
            }
            if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                result++;
            }

            if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                result++;
            }
            if (result < 3) {
                showPermissionDialog();
            } else {
                showMediaPermission();
            }
        }
    }

    /**
     * 展示弹框
     */
    private void showPermissionDialog() {
        //创建对话框创建器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.record_tip);
        builder.setMessage(R.string.record_permission);
        //设置对话框的按钮
        builder.setPositiveButton(R.string.record_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons finish the activity; the positive one first opens the system
                // settings screen through AndroidUtils.goSetting.
                AndroidUtils.goSetting(BaseActivity.this);
                finish();
            }
        });
        builder.setNegativeButton(R.string.record_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        //对话框
        builder.show();
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver the event on the main thread, so doNotify can touch
     * views; events arrive only while this activity is registered with the bus.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotify(BusEvent event) {
        doNotify(event);
    }

    /**
     * 提示
     *
     * @param strId 字符串ID
     */
    protected void showToast(int strId) {
        // Shows a short toast for a string resource id, not for literal text.
        Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
    }
}
