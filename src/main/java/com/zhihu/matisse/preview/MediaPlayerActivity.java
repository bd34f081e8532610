/*
 * Plays one video full screen and on a loop, taking the uri string from the "path" extra. Playback
 * follows the SurfaceView's lifecycle. surfaceCreated builds and asynchronously prepares a new
 * MediaPlayer, onPrepared starts it, and both surfaceDestroyed and onDestroy release it through
 * stopVideo. mMediaPlayer is the only shared state, and nulling it lets the second teardown call
 * do nothing.
 */
package com.zhihu.matisse.preview;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.zhihu.matisse.R;

import java.io.IOException;

public class MediaPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private ImageView mBackView;
    private String mPath;

    /**
     * The path travels as a plain string and is parsed into a Uri only when playback begins.
     */
    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_gallery_activity_media_player);
        mPath = getIntent().getStringExtra("path");
        mBackView = findViewById(R.id.btn_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSurfaceView = findViewById(R.id.surface_view);
        // Playback waits for surfaceCreated, because setDisplay needs a surface that already
        // exists.
        mSurfaceView.getHolder().addCallback(this);
    }


    /**
     * A new player is built on every call. Its only caller is surfaceCreated, so a surface
     * recreated after surfaceDestroyed gets a fresh player in place of the released one.
     */
    private void play() {
        mMediaPlayer = new MediaPlayer();
        try {
            //设置播放内容
            mMediaPlayer.reset();
            // If the source cannot be opened, the IOException handler below closes the activity.
            mMediaPlayer.setDataSource(this, Uri.parse(mPath));
            //设置承载视频的SurfaceView
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            //设置视频缩放模式
            mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            //设置音频流类型
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //设置视频画面大小改变接口
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                }
            });
            //设置mediaplayer的准备监听接口
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // start waits for this callback because prepareAsync returns before the player
                    // is ready, and calling start too early is an illegal MediaPlayer state.
                    mMediaPlayer.start();
                }
            });
            //设置跳转完成监听接口
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });
            // Set before preparing, so playback restarts at the end with no completion listener.
            mMediaPlayer.setLooping(true);
            //开始异步准备
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            finish();
        }
    }

    /**
     * Stops the player if it is playing, then releases it and clears the field.
     */
    public void stopVideo() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super so the native player is freed while the activity is still alive. It
        // does nothing if surfaceDestroyed has already released and nulled the player.
        stopVideo();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        play();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopVideo();
    }
}
