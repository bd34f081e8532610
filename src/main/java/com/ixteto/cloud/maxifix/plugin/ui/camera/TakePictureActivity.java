/*
 * Runs a camera screen that captures up to a caller-given number of photos, shows them in a
 * horizontal strip, and hands the result back through SystemModule. The launch JSON's maxCount
 * bounds captures. Each capture goes through TakePictureLayout, which calls onPicture off the main
 * thread; there a new in-progress CarPhoto is pushed and placed at the front of the strip.
 * EventBus TYPE_SEND_PICTURE events later match photos by uuid and swap each local path for the
 * url the event carries. Tapping a thumbnail previews it in a zoomable PhotoView; confirm pushes
 * the photo list and closes, while back and cancel ask before pushing a discard flag, and an
 * ACTION_FINISH broadcast also closes the screen.
 */
package com.ixteto.cloud.maxifix.plugin.ui.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.common.utils.LogUtil;
import com.ixteto.cloud.maxifix.plugin.IxtetoPlugin;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.base.BaseActivity;
import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.dialog.CenterDialog;
import com.ixteto.cloud.maxifix.plugin.eventbus.BusEvent;
import com.ixteto.cloud.maxifix.plugin.eventbus.EventType;
import com.ixteto.cloud.maxifix.plugin.module.SystemModule;
import com.ixteto.cloud.module.recyclerview.BaseRecyclerViewAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TakePictureActivity extends BaseActivity implements View.OnClickListener, IPictureCallBack, BaseRecyclerViewAdapter.OnRecyclerViewItemChildClickListener, BaseRecyclerViewAdapter.OnRecyclerViewItemClickListener {

    private TakePictureLayout mTakePictureLayout;
    private ImageView mBtnCapture;
    private TextView mBtnDiscard;
    private TextView mBtnConfirm;

    private RecyclerView mRecyclerView;

    /**
     * Photos shown in the strip and sent on confirm; the adapter is built on this list, and
     * refresh, removal, selection and confirm all read it.
     */
    private List<CarPhoto> mPhotoList = new ArrayList<>();

    /**
     * Scratch list rebuilt on each capture: cleared, filled with the current photos plus the new
     * one at index 0, then handed to the adapter.
     */
    private List<CarPhoto> mPhotos = new ArrayList<>();

    private PhotoAdapter mAdapter;

    /**
     * Capture limit from the launch JSON. It stays 0 when no object is parsed or maxCount is
     * absent, and then every capture tap is refused with the toast, since the size is always at
     * least 0.
     */
    private int mMaxCount;

    private View mLayoutPhoto;

    private ImageView mBackView;

    private ImageView mBackSecondView;

    private View mLayoutTop;

    private View mLayoutTopSecond;

    private View mBottomView;

    private PhotoView mPhotoView;

    private PhotoViewAttacher mAttacher;

    /**
     * While true, a photo is shown in mPhotoView and the capture button closes that preview
     * instead of shooting.
     */
    private boolean isPreviewImage = false;

    /**
     * The data extra must be a JSON object string; onCreate reads only its maxCount.
     */
    public static void launch(Context context, String data) {
        Intent intent = new Intent(context, TakePictureActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    private RelativeLayout mLayoutCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);

        EventBus.getDefault().register(this);

        JSONObject jsonObject = JSONObject.parseObject(getIntent().getStringExtra("data"));
        if (jsonObject != null) {
            mMaxCount = jsonObject.getIntValue("maxCount");
        }

        // Pads are locked to landscape and all other devices to portrait.
        if (AndroidUtils.isPad(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mTakePictureLayout = findViewById(R.id.layout_camera);
        mBtnCapture = findViewById(R.id.btn_capture);
        mBtnDiscard = findViewById(R.id.btn_discard);
        mRecyclerView = findViewById(R.id.recyclerView);
        mLayoutPhoto = findViewById(R.id.layout_photo);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mBackView = findViewById(R.id.btn_cancel);
        mBackSecondView = findViewById(R.id.btn_cancel_second);
        mLayoutTop = findViewById(R.id.layout_top);
        mLayoutTopSecond = findViewById(R.id.layout_top_second);
        mBottomView = findViewById(R.id.view_bottom);
        mPhotoView = findViewById(R.id.photo_view);

        mAttacher = new PhotoViewAttacher(mPhotoView);

        mLayoutCapture = findViewById(R.id.layout_capture);

        ViewGroup.LayoutParams params = mLayoutCapture.getLayoutParams();
        // The width is in pixels, so the capture panel is 300 px wide whatever the screen density;
        // the posted runnable logs the width measured after layout.
        params.width = 300;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutCapture.setLayoutParams(params);

        mLayoutCapture.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("mLayoutCapture", mLayoutCapture.getWidth() + "");
            }
        });


        mAdapter = new PhotoAdapter(mPhotoList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnRecyclerViewItemChildClickListener(this);
        mAdapter.setOnRecyclerViewItemClickListener(this);

        // Called before any photo exists, so the strip and confirm button start hidden and the
        // first top bar is shown.
        refresh();

        mBtnCapture.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnDiscard.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mBackSecondView.setOnClickListener(this);

        // Registered here and unregistered in onDestroy; an ACTION_FINISH broadcast closes the
        // screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ACTION_FINISH);
        mReceiver = new NotificationGetDataReceiver();
        registerReceiver(mReceiver, filter);

        // The camera is not opened here; it starts only when showMediaPermission runs.
        requestWritePermission();
    }

    @Override
    public void showMediaPermission() {
        // Overrides the base activity hook and opens the camera preview.
        mTakePictureLayout.startCamera();
    }

    private NotificationGetDataReceiver mReceiver;

    /**
     * Time of the last accepted capture tap, used for debouncing.
     */
    private long startMills;

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_capture) {

            // Taps within 600 ms of the last accepted one are ignored. For example, a tap accepted
            // at 1000 ms makes a tap at 1400 ms drop, while a tap at 1700 ms is accepted and
            // becomes the new mark.
            if (System.currentTimeMillis() - startMills < 600) {
                return;
            }

            startMills = System.currentTimeMillis();

            // During a preview, a capture tap only closes the preview and clears the selection; no
            // photo is taken.
            if (isPreviewImage) {
                isPreviewImage = false;
                mPhotoView.setVisibility(View.GONE);

                for (CarPhoto carPhoto : mPhotoList) {
                    carPhoto.isSelected = false;
                }

                mAdapter.notifyDataSetChanged();

                return;
            }

            // With maxCount 5 and five photos listed, the toast shows the limit and no picture is
            // taken.
            if (mPhotoList.size() >= mMaxCount) {
                Toast.makeText(this, getString(R.string.max_photo_count, String.valueOf(mMaxCount)), Toast.LENGTH_SHORT).show();
                return;
            }

            // The result arrives later through onPicture, on the layout's worker thread.
            mTakePictureLayout.takePhoto(this);
        }

        if (v.getId() == R.id.btn_confirm) {
            JSONObject jsonObject = new JSONObject();
            // The whole CarPhoto list is put under androidPaths, not only path strings.
            jsonObject.put("androidPaths", mPhotoList);

            SystemModule.pushAllPicture(jsonObject);
            LogUtil.d("paths", jsonObject.toJSONString());
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }

        if (v.getId() == R.id.btn_discard) {
            showDiscardDialog();
        }
        if (v.getId() == R.id.btn_cancel || v.getId() == R.id.btn_cancel_second) {
            showDiscardDialog();
        }
    }

    /**
     * Back and both cancel buttons route here. The positive button only pushes a discard flag and
     * does not itself finish this activity.
     */
    private void showDiscardDialog() {
        final CenterDialog centerDialog = new CenterDialog(this);
        centerDialog.setTitle(R.string.module_plugin_dialog_title_discard);
        centerDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("discard", true);
                LogUtil.d("discard", jsonObject.toJSONString());
                SystemModule.pushAllPicture(jsonObject);
            }
        });

        centerDialog.setNegativeButton(R.string.module_plugin_cancel, null);

        centerDialog.show();
    }

    @Override
    public void onPicture(final String path, String uuid) {

        mPhotos.clear();

        CarPhoto carPhoto = new CarPhoto();
        carPhoto.path = path;
        carPhoto.mimeType = "image";
        // A new photo stays in progress until a TYPE_SEND_PICTURE event with its uuid carries a
        // non-empty url.
        carPhoto.isProgress = true;
        carPhoto.mills = System.currentTimeMillis();
        carPhoto.uuid = uuid;

        SystemModule.pushPicture(carPhoto);

        for (CarPhoto photo : mPhotoList) {
            photo.isSelected = false;
        }

        mPhotos.addAll(mPhotoList);
        // The newest photo goes first: with photos [A, B], capturing C gives [C, A, B].
        mPhotos.add(0, carPhoto);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.resetData(mPhotos);
                    refresh();

                    // The media scan broadcast registers the saved file with the system media
                    // store.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(path);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                }
            }
        });
    }

    /**
     * Switches between two UI states keyed on the photo count. With 3 photos, the confirm button
     * reads the ok string followed by "(3)", and the second top bar replaces the first.
     */
    private void refresh() {
        if (mPhotoList.size() > 0) {
            mLayoutPhoto.setVisibility(View.VISIBLE);
            String count = "(" + mPhotoList.size() + ")";
            String value = getString(R.string.ok) + count;
            mBtnConfirm.setText(value);
            mBtnConfirm.setVisibility(View.VISIBLE);
            mLayoutTop.setVisibility(View.GONE);
            mLayoutTopSecond.setVisibility(View.VISIBLE);
        } else {
            mLayoutPhoto.setVisibility(View.GONE);
            mBtnConfirm.setText(R.string.ok);
            mBtnConfirm.setVisibility(View.GONE);
            mLayoutTop.setVisibility(View.VISIBLE);
            mLayoutTopSecond.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemChildClick(BaseRecyclerViewAdapter baseRecyclerViewAdapter, View childView, int position) {

        mPhotoList.remove(position);
        mAdapter.notifyDataSetChanged();
        refresh();
        isPreviewImage = false;
        mPhotoView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View childView, int position) {

        CarPhoto carPhoto = mPhotoList.get(position);
        // Tapping the photo already being previewed does nothing; any other tap moves the single
        // selection to that photo and previews it.
        if (carPhoto.isSelected && isPreviewImage) {
            return;
        }

        for (CarPhoto photo : mPhotoList) {
            photo.isSelected = false;
        }

        carPhoto = mPhotoList.get(position);
        carPhoto.isSelected = true;
        mAdapter.notifyDataSetChanged();
        doPreviewImage(carPhoto.path);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of finishing directly.
        showDiscardDialog();
    }

    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // Unregisters the EventBus subscriber added in onCreate, so events stop reaching this
        // destroyed instance.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void doNotify(BusEvent busEvent) {


        if (busEvent.getType() == EventType.TYPE_SEND_PICTURE) {
            JSONObject jsonObject = (JSONObject) busEvent.getExtra();

            LogUtil.d("doNotify", jsonObject.toJSONString());

            String uuid = jsonObject.getString("uuid");
            String url = jsonObject.getString("url");

            if (!TextUtils.isEmpty(uuid)) {
                for (CarPhoto photo : mPhotoList) {
                    if (photo.uuid.equals(uuid)) {
                        // An empty url leaves the photo in progress, and only the first photo with
                        // a matching uuid is updated.
                        if (!TextUtils.isEmpty(url)) {
                            photo.path = url;
                            photo.url = url;
                            photo.isProgress = false;
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                return;
            }

            int count = 0;

            for (CarPhoto photo : mPhotoList) {
                if (photo.isProgress) {
                    count++;
                }
            }

            // Both branches enable the confirm button, so the in-progress count never changes its
            // state.
            if (count > 0) {
                mBtnConfirm.setEnabled(true);
            } else {
                // 显示确认
                mBtnConfirm.setEnabled(true);
            }
        }
    }

    /**
     * Marks the preview state first, then loads the image with the application context rather than
     * this activity.
     */
    private void doPreviewImage(String path) {

        isPreviewImage = true;

        mPhotoView.setVisibility(View.VISIBLE);

        Glide.with(IxtetoPlugin.getInstance().getApplication())
                .asBitmap()
                .load(path)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {


                        // Both listener methods return false, so Glide still puts the bitmap into
                        // mPhotoView or applies its normal failure handling. On success, the
                        // attacher's scale type becomes FIT_XY, which stretches the image to the
                        // view bounds.
                        mAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
                        return false;
                    }
                })
                .into(mPhotoView);
    }


    /**
     * Closes the screen with the same fade-out exit as confirm when ACTION_FINISH arrives.
     */
    private class NotificationGetDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constant.ACTION_FINISH.equals(action)) {
                finish();
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        }
    }
}
