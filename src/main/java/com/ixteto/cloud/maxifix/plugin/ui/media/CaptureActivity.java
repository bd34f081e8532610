/*
 * Runs a landscape camera screen that takes photos or records videos into a horizontal strip of
 * thumbnails and returns them to the caller as JSON. launch starts it for a result with a count
 * cap and a type string. onCreate wires the views and asks for write permission, and
 * showMediaPermission then starts the camera. Taps go through onClick, which switches between
 * photo and video mode, takes a shot, or starts and stops recording, and CaptureLayout reports
 * back through onPicture and the onRecord callbacks. The handler carries two message kinds: 1
 * delivers a video thumbnail result built on a background thread, and 2 blinks the recording dot.
 */
package com.ixteto.cloud.maxifix.plugin.ui.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.common.utils.AndroidUtils;
import com.ixteto.cloud.maxifix.plugin.IxtetoPlugin;
import com.ixteto.cloud.maxifix.plugin.R;
import com.ixteto.cloud.maxifix.plugin.base.BaseActivity;
import com.ixteto.cloud.maxifix.plugin.bean.CarPhoto;
import com.ixteto.cloud.maxifix.plugin.bean.Constant;
import com.ixteto.cloud.maxifix.plugin.ui.camera.ICaptureVideoListener;
import com.ixteto.cloud.maxifix.plugin.ui.camera.IPictureCallBack;
import com.ixteto.cloud.maxifix.plugin.ui.camera.PhotoAdapter;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.FileUtil;
import com.ixteto.cloud.maxifix.plugin.ui.record.util.LogUtil;
import com.ixteto.cloud.maxifix.plugin.utils.CameraUtil;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptureActivity extends BaseActivity implements View.OnClickListener,IPictureCallBack,BaseRecyclerViewAdapter.OnRecyclerViewItemChildClickListener,ICaptureVideoListener, BaseRecyclerViewAdapter.OnRecyclerViewItemClickListener {
    /**
     * Single background thread used only by onRecordStop to build video thumbnails, so thumbnail
     * jobs run one at a time, in the order recordings stop.
     */
    private ExecutorService mExecutor=Executors.newSingleThreadExecutor();
    private CaptureLayout mCaptureLayout;
    private View mLayoutChronometer,mLayoutTopSecond;
    private Chronometer mChronometer ;
    private ImageView mDotView,mBtnCapture;
    private TextView mBtnCancel,mBtnCamera,mBtnVideo,mBtnConfirm,mBtnCancelView;
    private RecyclerView mRecyclerView;
    private PhotoAdapter mAdapter;
    /**
     * List handed to PhotoAdapter at construction; the limit check, refresh, selection, delete and
     * the confirm result all read this list.
     */
    private List<CarPhoto> mPhotoList = new ArrayList<>();
    /**
     * Scratch list rebuilt for each new photo or video: it is cleared, filled with the current
     * items, given the new item at index 0 so the newest is first, then passed to the adapter's
     * resetData.
     */
    private List<CarPhoto> mPhotos =new ArrayList<>();
    /**
     * Time of the last accepted capture-button tap, used to drop taps that come within 600 ms of
     * it.
     */
    private long startMills;
    private int mMaxCount;//最大拍摄数量
    private String mType;//拍摄类型
    private boolean isRecord =false;//是否正在录制
    private View mLayoutPhoto,mLayoutBottom,mBottomView,mLayoutTop;
    /**
     * True while the PhotoView shows a stored image, or while CaptureLayout plays back a stored
     * video; while either is set, the capture button leaves the preview instead of shooting.
     */
    private boolean isPreviewImage =false,isPreviewVideo =false;
    private PhotoView mPhotoView;
    private PhotoViewAttacher mPhotoViewAttacher;
    /**
     * Taken when the start tap is accepted, so a stop tap within 1000 ms of it can be refused.
     */
    private long mStartRecordMills;
    /**
     * Starts the screen for a result; maxCount caps how many items can be taken and type is echoed
     * back unchanged in the confirm JSON.
     */
    public static void launch(Activity activity, int maxCount, String type,
                              int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_capture);
        // The default of 4 applies only when the extra is absent; a maxCount of 0 or less makes
        // every capture tap hit the limit toast, since size 0 >= 0.
        mMaxCount = getIntent().getIntExtra("maxCount", 4);
        mType = getIntent().getStringExtra("type") ;
        if(AndroidUtils.isPad(this)) {
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        mCaptureLayout = findViewById(R.id.layout_camera);
        mLayoutChronometer = findViewById(R.id.layout_chronometer);
        mChronometer = findViewById(R.id.chronometer);
        mDotView =findViewById(R.id.iv_dot);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancelView = findViewById(R.id.btn_cancel_second);
        mBtnCapture =findViewById(R.id.btn_capture);
        mBtnCamera =findViewById(R.id.btn_switch_camera);
        mBtnVideo =findViewById(R.id.btn_switch_video);
        mRecyclerView =findViewById(R.id.recyclerView);
        mLayoutPhoto =findViewById(R.id.layout_photo);
        mBtnConfirm =findViewById(R.id.btn_confirm);
        mLayoutBottom =findViewById(R.id.layout_bottom);
        mBottomView =findViewById(R.id.view_bottom);
        mLayoutTop =findViewById(R.id.layout_top);
        mPhotoView =findViewById(R.id.photo_view);
        // The adapter works on mPhotoList, the same list object this activity counts and edits.
        mAdapter =new PhotoAdapter(mPhotoList);
        LinearLayoutManager manager= new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnRecyclerViewItemChildClickListener(this);
        mAdapter.setOnRecyclerViewItemClickListener(this);
        mCaptureLayout.setCaptureVideoListener(this);
        mBtnCamera.setSelected(true);//默认拍照模式
        mBtnVideo.setSelected(false);
        mBtnCapture.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnCamera.setOnClickListener(this);
        mBtnVideo.setOnClickListener(this);
        mBtnCancelView.setOnClickListener(this);
        mPhotoViewAttacher=new PhotoViewAttacher(mPhotoView);
        // The camera is not opened here; that waits for showMediaPermission.
        requestWritePermission();
    }

    @Override
    public void showMediaPermission() {
        // The only place in this activity that starts the camera preview.
        mCaptureLayout.startCamera();
    }

    /**
     * Each branch tests the id on its own; both cancel buttons finish without calling setResult,
     * so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()== R.id.btn_cancel){
            finish();
        }
        if (v.getId()==R.id.btn_cancel_second){
            finish();
        }
        if(v.getId()==R.id.btn_switch_camera){
            // Acts only when leaving video mode; a recording in progress is ended through
            // cancelRecord rather than stopRecord, and any playback is stopped before preview
            // flags and selection are cleared.
            if(!mBtnCamera.isSelected()){
                mBtnCamera.setSelected(true);
                mBtnVideo.setSelected(false);
                mLayoutChronometer.setVisibility(View.GONE);
                mBtnCapture.setImageResource(R.drawable.ic_capture_photo);
                if(isRecord){
                    mCaptureLayout.cancelRecord();
                }
                if(isPreviewVideo){
                    mCaptureLayout.stopVideo();
                }
                mPhotoView.setVisibility(View.GONE);
                isPreviewVideo =false;
                isPreviewImage =false;
                resetAdapter();
            }
        }
        if(v.getId()==R.id.btn_switch_video){
            // Switching to video shows the chronometer with the dot hidden; playback of a
            // previewed video is stopped and selection cleared as in the photo branch.
            if(!mBtnVideo.isSelected()){
                mBtnCamera.setSelected(false);
                mBtnVideo.setSelected(true);
                mLayoutChronometer.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.VISIBLE);
                mDotView.setVisibility(View.GONE);
                mBtnCapture.setImageResource(R.drawable.ic_record_start);
                if(isPreviewVideo){
                    mCaptureLayout.stopVideo();
                }
                mPhotoView.setVisibility(View.GONE);
                isPreviewVideo =false;
                isPreviewImage =false;
                resetAdapter();
            }
        }
        if(v.getId()==R.id.btn_capture){
            // Debounce: a tap within 600 ms of the last accepted one is ignored, e.g. accepted at
            // 1000 ms, a tap at 1400 ms is dropped and one at 1600 ms goes through; dropped taps
            // do not move the window.
            if(System.currentTimeMillis()-startMills<600){
                return;
            }
            startMills =System.currentTimeMillis();
            // During a preview the tap only closes it and clears selection; capture happens only
            // when no preview is open.
            if(isPreviewImage){
                mPhotoView.setVisibility(View.GONE);
                isPreviewImage =false;
                resetAdapter();
            }else if(isPreviewVideo){
                mCaptureLayout.stopVideo();
                isPreviewVideo =false;
                mLayoutChronometer.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.VISIBLE);
                mDotView.setVisibility(View.GONE);
                resetAdapter();
            }else{
                // Photos and videos count together, e.g. with maxCount 4 and four items in the
                // strip, the next tap only shows the toast.
                if(mPhotoList.size()>=mMaxCount){//当拍摄数量达到上限的时候
                    Toast.makeText(this, String.format(getString(R.string.max_capture_count), String.valueOf(mMaxCount)),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mBtnCamera.isSelected()){//拍照
                    mCaptureLayout.takePhoto(this);
                }else if(mBtnVideo.isSelected()){//录像
                    // isRecord is set by the onRecordStart callback, not here, while
                    // mStartRecordMills is taken at the tap.
                    if(!isRecord){
                        mStartRecordMills =System.currentTimeMillis();
                        startRecord();
                    }else{
                        // Minimum length: start accepted at 5000 ms, a stop tap at 5800 ms only
                        // shows a toast, while one at 6000 ms calls stopRecord.
                        if(System.currentTimeMillis()- mStartRecordMills <1000){
                            Toast.makeText(this,R.string.record_time_short,Toast.LENGTH_SHORT).show();
                            return;
                        }
                        stopRecord();
                    }

                }
            }

        }
        // The result JSON holds the whole item list under androidPaths, serialized by fastjson,
        // plus the type from launch, and is returned as the data extra with RESULT_OK.
        if(v.getId()==R.id.btn_confirm){
            JSONObject object =new JSONObject();
            object.put("androidPaths",mPhotoList);
            object.put("type",mType);
            LogUtil.d("paths", object.toJSONString());
            Intent intent =new Intent();
            intent.putExtra("data", object.toJSONString());
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Clears every item's selection flag and redraws the strip, so no thumbnail stays highlighted
     * once a preview ends.
     */
    private void resetAdapter(){
        for (CarPhoto photo : mPhotoList) {
            photo.isSelected =false;
        }
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onPicture(final String path, String uuid) {
        mPhotos.clear();
        CarPhoto photo =new CarPhoto();
        photo.path =path;
        photo.mimeType ="image";
        photo.mills =System.currentTimeMillis();
        for (CarPhoto item : mPhotoList) {
            item.isSelected =false;
        }
        mPhotos.addAll(mPhotoList);
        mPhotos.add(0,photo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAdapter!=null){
                    mAdapter.resetData(mPhotos);
                    refresh();
                    Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(path)));
                    sendBroadcast(intent);
                }
            }
        });
    }
    /**
     * Syncs the chrome with the item count: with at least one item the strip and the confirm
     * button show and the top bar and bottom spacer hide, e.g. three items give the ok text
     * followed by (3); with none the bare camera layout returns.
     */
    private void refresh(){
        if(mPhotoList.size()>0){
            mLayoutPhoto.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.VISIBLE);
            String text =getString(R.string.ok)+"("+mPhotoList.size()+")";
            mBtnConfirm.setText(text);
            mBottomView.setVisibility(View.GONE);
            mLayoutTop.setVisibility(View.GONE);
        }else{
            mBtnConfirm.setVisibility(View.GONE);
            mLayoutPhoto.setVisibility(View.GONE);
            mBtnConfirm.setText(R.string.ok);
            mBottomView.setVisibility(View.VISIBLE);
            mLayoutTop.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onItemChildClick(BaseRecyclerViewAdapter adapter, View view, int position) {
        FileUtil.deleteFile(mPhotoList.get(position).path);
        mPhotoList.remove(position);
        mAdapter.notifyDataSetChanged();
        refresh();
        isPreviewVideo =false;
        isPreviewImage =false;
        mPhotoView.setVisibility(View.GONE);
        mCaptureLayout.stopVideo();
    }

    @Override
    public void onItemClick(View view, int position) {
        if(isRecord) {
            showToast(R.string.capture_recording);
            return;
        }
        CarPhoto photo = mPhotoList.get(position);
        if(photo.isSelected&&isPreviewImage){ return;}//当选在被选中并且正在预览图片时
        if(photo.isSelected&&isPreviewVideo){ return;}//当选在被选中并且正在预览视频时
        for (CarPhoto item : mPhotoList) {
            item.isSelected =false;
        }
        photo.isSelected =true;
        mAdapter.notifyDataSetChanged();
        if("image".equals(photo.mimeType)){
            doPreviewImage(photo.path);
        }
        if("video".equals(photo.mimeType)){
            doPreviewVideo(photo.path);
        }


    }

    /**
     * 开始录制
     */
    public void startRecord() {
        // Only asks CaptureLayout to begin; the UI changes wait for onRecordStart.
        mCaptureLayout.startRecord();
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        // The finished file arrives later through onRecordStop.
        mCaptureLayout.stopRecord();
    }

    @Override
    public void onRecordStart() {
        LogUtil.d("录制开始");
        isRecord=true;
        mBtnCapture.setImageResource(R.drawable.ic_record_stop);
        mDotView.setVisibility(View.VISIBLE);
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        Message message =Message.obtain();
        message.what=2;
        getHandler().sendMessageDelayed(message,500);
    }

    @Override
    public void onRecordStop(final String path) {
        LogUtil.d("录制停止"+path);
        isRecord=false;
        getHandler().removeMessages(2);
        mDotView.setVisibility(View.GONE);
        mBtnCapture.setImageResource(R.drawable.ic_record_start);
        mChronometer.stop();
        mChronometer.setText("00:00");
        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        sendBroadcast(intent);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String result = CameraUtil.getVideoThumb(CaptureActivity.this,path);
                LogUtil.d(result);
                Message message =Message.obtain();
                message.what=1;
                message.obj =result;
                getHandler().sendMessageDelayed(message,100);
            }
        });
    }

    @Override
    public void onRecordCancel(String path) {
        LogUtil.d("录制取消");
        isRecord =false;
        getHandler().removeMessages(2);
        mDotView.setVisibility(View.GONE);
        mChronometer.stop();
        mChronometer.setText("00:00");
    }

    @Override
    public void onRecordFailed(String error) {
        LogUtil.d("录制失败");
        getHandler().removeMessages(2);
        isRecord=false;
        mDotView.setVisibility(View.GONE);
        mBtnCapture.setImageResource(R.drawable.ic_record_start);
        mChronometer.stop();
        mChronometer.setText("00:00");
        Toast.makeText(this,R.string.camera_init_error,Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void processMessage(Message msg) {
        switch (msg.what){
            case 1://后台处理视频
                String result = (String) msg.obj;
                LogUtil.d(result);
                JSONObject object = JSONObject.parseObject(result);
                if (object.getIntValue("result") == 1) {
                    mPhotos.clear();
                    CarPhoto photo =new CarPhoto();
                    photo.path =object.getString("path");
                    photo.mimeType ="video";
                    photo.thumbPath = Constant.THUMB_DIR + File.separator + object.getString("thumbName");
                    photo.duration =object.getIntValue("duration");
                    photo.mills =System.currentTimeMillis();
                    for (CarPhoto item : mPhotoList) {
                        item.isSelected =false;
                    }
                    mPhotos.addAll(mPhotoList);
                    mPhotos.add(0,photo);
                    if(mAdapter!=null){
                        mAdapter.resetData(mPhotos);
                        refresh();
                    }
                }
                break;
            case 2://闪动红点
                // Case 2 toggles between VISIBLE and INVISIBLE, which keeps the dot's space so the
                // layout does not shift, and posts itself again every 500 ms until a stop, cancel
                // or failure removes pending message 2.
                if(mDotView.getVisibility()==View.VISIBLE){
                    mDotView.setVisibility(View.INVISIBLE);
                }else{
                    mDotView.setVisibility(View.VISIBLE);
                }
                Message nextMessage =Message.obtain();
                nextMessage.what=2;
                getHandler().sendMessageDelayed(nextMessage,500);
                break;
        }
    }

    /**
     * 预览图片
     * @param path 图片路径
     */
    private void doPreviewImage(String path){
        // Video playback is stopped first so the two previews never run together.
        if(isPreviewVideo){
            mCaptureLayout.stopVideo();
        }
        isPreviewImage =true;
        mPhotoView.setVisibility(View.VISIBLE);
        // Glide loads through the application context; on success the attacher is set to FIT_XY,
        // stretching the bitmap to the view, and both listener methods return false so Glide still
        // sets the image, or handles the failure, itself.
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
                        mPhotoViewAttacher.setScaleType(ImageView.ScaleType.FIT_XY);
                        return false;
                    }
                })
                .into(mPhotoView);
    }

    /**
     * 播放视频
     * @param path 视频路径
     */
    private void doPreviewVideo(String path){
        // Hides the chronometer and the image view so CaptureLayout's playback takes the screen.
        mLayoutChronometer.setVisibility(View.GONE);
        isPreviewVideo =true;
        mPhotoView.setVisibility(View.GONE);
        mCaptureLayout.playVideo(path);
    }


    /**
     * The camera view is looked up by id inside mCaptureLayout and cast to CaptureCameraView
     * before stopping it.
     */
    @Override
    protected void onDestroy() {
        // Playback is stopped before the activity is torn down; the camera is not reopened.
        if(mCaptureLayout!=null){
            ((CaptureCameraView) mCaptureLayout.findViewById(R.id.camera_view)).stopVideo();
        }
        super.onDestroy();
    }
}
