/*
 * Tests VideoModule's video calls the way the host page's script makes them, and the VideoCompress
 * rules behind the compression answers. Most tests go through HostPage, either with call, which
 * returns the answered data at once, or with page.call followed by page.lastData() when the answer
 * comes later from a thread or the main looper. Clips come from the VideoFiles helpers in a
 * temporary folder, and the gallery pick is served by a local content provider. The results are
 * checked as JSON: the result codes "0" to "4", the paths under the plug folder on external
 * storage, the frame files and the media scan broadcast.
 */
package com.ixteto.cloud.maxifix.plugin.ui.silicompressor;

import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.MIB;
import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.call;
import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.example.HostPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Map;

/** Jobs V2, V5, V6, V7: VideoModule's video file calls as JS makes them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoModuleVideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File plugDir;

    @Before
    public void setUp() {
        // The compression task runs where it is started; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // VideoModule writes its frames under "fristFrame" and its compressed files under
        // "compress" in this folder, so the tests look there for output.
        plugDir = new File(Environment.getExternalStorageDirectory(), "IxtetoMaxiFixPlug");
    }

    /** The gallery's rows: video 7 is there, any other is not. */
    public static class PickedVideos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT});
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{7, "clip", "video/mp4", "/sdcard/DCIM/clip.mp4", 20000, 3145728L, 1280, 720});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chooseVideoAnswersThePickedRow() {
        Robolectric.setupContentProvider(PickedVideos.class, "test.picked.videos");
        HostPage page = new HostPage();
        ShadowActivity activity = shadowOf(page.activity);

        // Starts the picker for a result. The host only answers once receiveResult hands back the
        // chosen URI.
        page.call("VideoModule", "chooseVideo", "[]");
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.picked.videos/video/7")));
        JSONObject picked = new JSONObject(page.lastData());
        assertEquals("chooseVideo:ok", picked.getString("errMsg"));
        assertEquals("1", picked.getString("result"));
        assertEquals("/sdcard/DCIM/clip.mp4", picked.getString("path"));
        assertEquals("file:///sdcard/DCIM/clip.mp4", picked.getString("tempFilePath"));
        assertEquals("video", picked.getString("mimeType"));
        assertEquals(1280, picked.getIntValue("width"));
        assertEquals(720, picked.getIntValue("height"));
        assertEquals(20000, picked.getIntValue("duration"));
        assertEquals(3145728L, picked.getLongValue("size"));

        page.call("VideoModule", "chooseVideo", "[]");
        // Row 8 has no entry in PickedVideos, so the empty cursor must turn into a failure answer
        // rather than an error.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.picked.videos/video/8")));
        assertEquals("0", page.lastData().get("result"));
        assertEquals("chooseVideo:fail", page.lastData().get("errMsg"));
    }

    @Test
    public void getVideoFileInfoAnswersSizeDimensionsAndDuration() throws Exception {
        // The clip is 3 MiB plus 500000 bytes, 1280x720, and runs 20999 ms. The odd byte count and
        // duration show how each field is cut down.
        File clip = video(tmp.getRoot(), "clip.mp4", 3 * MIB + 500000, 1280, 720, 20999);
        JSONObject info = new JSONObject(call(new HostPage(), "VideoModule", "getVideoFileInfo", clip.getPath()));
        // fileSize is whole MiB rounded down, so the extra 500000 bytes do not raise it to 4.
        assertEquals(3, info.getIntValue("fileSize"));
        assertEquals("1280", info.getString("width"));
        assertEquals("720", info.getString("height"));
        // bitrate is bits per second: bytes times 8 times 1000, divided by the milliseconds. For 3
        // MiB plus 500000 bytes over 20999 ms, integer division drops the fraction.
        assertEquals(String.valueOf((3 * MIB + 500000) * 8000 / 20999), info.getString("bitrate"));
        // 20999 ms gives 20, so duration is truncated to whole seconds, not rounded.
        assertEquals(20, info.getIntValue("duration"));
    }

    @Test
    public void getVideoThumbWritesAQuarterSizeJpeg() throws Exception {
        HostPage page = new HostPage();
        File clip = video(tmp.getRoot(), "clip.mp4", MIB, 1280, 720, 20000);
        String thumb = (String) call(page, "VideoModule", "getVideoThumb", "file://" + clip.getPath()).get("fristFramePath");
        assertEquals(new File(plugDir, "fristFrame"), new File(thumb).getParentFile());
        // 80x45 is 1280x720 divided by 16 on each side.
        assertArrayEquals(new int[]{80, 45}, VideoFiles.jpegSize(thumb));

        // An http source is read on a thread of its own.
        VideoFiles.frame("http://localhost/clips/remote.mp4");
        // The answer arrives later from another thread, so the test counts the messages before the
        // call and waits for one more.
        int before = page.messages.size();
        page.call("VideoModule", "getVideoThumb", "[\"http://localhost/clips/remote.mp4\"]");
        // Polls every 10 ms, at most 500 times (about five seconds), before the assertion below
        // fails.
        for (int i = 0; i < 500 && page.messages.size() == before; i++) {
            Thread.sleep(10);
        }
        assertTrue(new File((String) page.lastData().get("fristFramePath")).isFile());

        // Makes the shadow retriever throw when this path is opened. The answer must then be an
        // empty frame path, not an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp4"), new IllegalArgumentException());
        assertEquals("", call(page, "VideoModule", "getVideoThumb", "/sdcard/broken.mp4").get("fristFramePath"));
        // an audio-only file opens but has no frame
        assertEquals("", call(page, "VideoModule", "getVideoThumb", tmp.newFile("voice.m4a").getPath()).get("fristFramePath"));
    }

    @Test
    public void compressVideoWritesASmallerMp4() throws Exception {
        File clip = video(tmp.getRoot(), "big.mp4", 11 * MIB, 1280, 720, 20000);
        // Set up before the call. The array is read only after compression, at the end of the
        // test, to check the encoder settings that were chosen.
        MediaFormat[] encoder = VideoFiles.transcodable(clip, 1280, 720);
        HostPage page = new HostPage();

        // Uses page.call rather than call because the answer is posted later. The output file is
        // looked up first and given a frame before the main looper is idled to deliver the result.
        page.call("VideoModule", "compressVideo", "[\"file://" + clip.getPath() + "\"]");
        File out = VideoFiles.onlyFile(new File(plugDir, "compress"));
        VideoFiles.frame(out.getPath());
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> result = page.lastData();
        assertEquals("1", result.get("result"));
        assertEquals(out.getPath(), result.get("resultPath"));
        // The output name is "out_compress_", eight digits, an underscore, six digits and ".mp4".
        assertTrue(out.getName().matches("out_compress_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(out.length() > 0 && out.length() < clip.length());
        assertTrue(new File((String) result.get("fristFramePath")).isFile());
        // The output file must be announced to the media scanner with its file URI so the gallery
        // can see it.
        assertTrue(shadowOf(page.activity).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(out).equals(i.getData())));
        // 1280x720 is quality "2", which compresses low: short side 480, 800 kbit/s.
        assertEquals(848, encoder[0].getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, encoder[0].getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(800000, encoder[0].getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void compressVideoOtherOutcomes() throws Exception {
        HostPage page = new HostPage();
        File text = tmp.newFile("notes.txt");
        // Result "3": the file is not a video at all.
        assertEquals("3", call(page, "VideoModule", "compressVideo", text.getPath()).get("result"));
        File tooLong = video(tmp.getRoot(), "long.mp4", 50 * MIB, 1280, 720, 121000);
        // Result "0": 121 s is beyond the longest allowed duration, even though the file is large.
        assertEquals("0", call(page, "VideoModule", "compressVideo", tooLong.getPath()).get("result"));
        File small = video(tmp.getRoot(), "small.mp4", 10 * MIB, 1280, 720, 29000);
        // Result "2": 10 MiB at 29 s is under that band's size bound (11 MiB is over it in
        // durationAndSizeBands), so no compression is done and a frame is still returned.
        Map<String, Object> notNeeded = call(page, "VideoModule", "compressVideo", small.getPath());
        assertEquals("2", notNeeded.get("result"));
        assertTrue(new File((String) notNeeded.get("fristFramePath")).isFile());

        // Large, but no tracks the transcoder can read: conversion fails and leaves no output.
        File unreadable = video(tmp.getRoot(), "odd.mp4", 6 * MIB, 640, 480, 10000);
        // 6 MiB at 10 s asks for compression, so the transcoder really runs and its failure is
        // answered on the main looper.
        page.call("VideoModule", "compressVideo", "[\"" + unreadable.getPath() + "\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", page.lastData().get("result"));
        assertTrue(((String) page.lastData().get("fristFramePath")).startsWith("file://"));
        // The compress folder must exist and be empty, so a failed conversion removes its partial
        // output.
        assertEquals(0, new File(plugDir, "compress").list().length);
    }

    @Test
    public void durationAndSizeBands() throws Exception {
        // {seconds, MiB, 1 when compression is asked for}
        int[][] cases = {{0, 40, 0}, {14, 6, 1}, {14, 5, 0}, {29, 11, 1}, {44, 15, 0}, {59, 21, 1}, {74, 25, 0},
                {89, 31, 1}, {90, 36, 1}, {104, 35, 0}, {120, 36, 1}, {121, 99, 0}};
        for (int[] c : cases) {
            File file = video(tmp.getRoot(), c[0] + "s" + c[1] + ".mp4", c[1] * MIB, 640, 480, c[0] * 1000L + 999);
            JSONObject data = VideoCompress.analyzeVideoWhetherCompress(file.getPath());
            assertTrue(data.getBoolean("isvideo"));
            assertEquals(c[0] + " s " + c[1] + " MiB", c[2] == 1, data.getBoolean("iscompress"));
        }
        JSONObject notVideo = VideoCompress.analyzeVideoWhetherCompress(tmp.newFile("x.bin").getPath());
        assertFalse(notVideo.getBoolean("isvideo"));
        // A file that is not a video gets no quality key at all.
        assertFalse(notVideo.containsKey("quality"));
    }

    @Test
    public void qualityFromPixelCount() throws Exception {
        // {width, height, quality}
        int[][] cases = {{1920, 1080, 1}, {1080, 1920, 1}, {1280, 720, 2}, {1279, 720, 3}, {960, 540, 3}, {959, 540, 4}, {0, 720, 4}};
        for (int[] c : cases) {
            File file = video(tmp.getRoot(), c[0] + "x" + c[1] + ".mp4", MIB, c[0], c[1], 10000);
            assertEquals(c[0] + "x" + c[1], String.valueOf(c[2]), VideoCompress.analyzeVideoWhetherCompress(file.getPath()).getString("quality"));
        }
    }

    @Test
    public void httpCheck() {
        assertTrue(VideoCompress.isHttpUrl("http://localhost/clips/a.mp4"));
        // Surrounding spaces and an upper-case scheme are accepted.
        assertTrue(VideoCompress.isHttpUrl(" HTTPS://media.example.com/v/clip-1.mp4 "));
        assertFalse(VideoCompress.isHttpUrl("file:///sdcard/a.mp4"));
        assertFalse(VideoCompress.isHttpUrl("/sdcard/a.mp4"));
        assertFalse(VideoCompress.isHttpUrl("ftp://media.example.com/a.mp4"));
        // Only http and https count, and the scheme alone, with nothing after it, does not.
        assertFalse(VideoCompress.isHttpUrl("http://"));
    }
}
