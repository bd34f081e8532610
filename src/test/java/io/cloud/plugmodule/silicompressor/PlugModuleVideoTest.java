/*
 * Checks PlugModule's video calls as JS makes them through a HostPage: file info, first-frame
 * thumbnails and compression, plus the 60 s limit and the pixel bands decided by
 * VideoCompress.analyzeVideoWhetherCompress. VideoFiles fakes each clip as a file of the wanted
 * size with retriever metadata, and transcodable adds extractor tracks and codecs so compression
 * runs without a device. Clips live in a temporary folder, while thumbnails and compressed output
 * go under external storage.
 */
package io.cloud.plugmodule.silicompressor;

import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.MIB;
import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.call;
import static com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.ixteto.cloud.example.HostPage;
import com.ixteto.cloud.maxifix.plugin.ui.silicompressor.VideoFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Map;

/** Job P4: PlugModule's video file calls as JS makes them, and its own 60 s and pixel rules. */
@RunWith(RobolectricTestRunner.class)
public class PlugModuleVideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void videoFileInfoThumbAndCompression() throws Exception {
        // AsyncTasks then run inline on the calling thread, so compression has finished when
        // compressVideo returns and only the answer posted to the main looper is left to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HostPage page = new HostPage();
        // 21 MiB over 50 s; VideoFiles gives it a bitrate of 21*1048576*8000/50000 = 3523215
        // bit/s.
        File clip = video(tmp.getRoot(), "clip.mp4", 21 * MIB, 1280, 720, 50000);
        // The returned array is filled once the encoder is configured, which happens inside
        // compressVideo.
        MediaFormat[] encoder = VideoFiles.transcodable(clip, 1280, 720);

        JSONObject info = new JSONObject(call(page, "PlugModule", "getVideoFileInfo", clip.getPath()));
        // fileSize is in whole MiB and duration in seconds: 21*MIB bytes gives 21, and 50000 ms
        // gives 50.
        assertEquals(21, info.getIntValue("fileSize"));
        assertEquals("1280", info.getString("width"));
        assertEquals("720", info.getString("height"));
        assertEquals(50, info.getIntValue("duration"));

        String thumb = (String) call(page, "PlugModule", "getVideoThumb", "file://" + clip.getPath()).get("fristFramePath");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DemoVideoApp/fristFrame"), new File(thumb).getParentFile());
        // The 320x180 frame from VideoFiles comes out as an 80x80 JPEG.
        assertArrayEquals(new int[]{80, 80}, VideoFiles.jpegSize(thumb));

        call(page, "PlugModule", "compressVideo", clip.getPath());
        // onlyFile fails unless compression wrote exactly one file there.
        File out = VideoFiles.onlyFile(new File(Environment.getExternalStorageDirectory(), "IxtetoMaxiFixPlug/compress"));
        VideoFiles.frame(out.getPath());
        // Delivers the answer that compression posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> result = page.lastData();
        assertEquals("1", result.get("result"));
        assertEquals(out.getPath(), result.get("resultPath"));
        // VideoFiles' encoder writes a hundredth of each input, so the output ends up smaller than
        // the 21 MiB source.
        assertTrue(out.length() > 0 && out.length() < clip.length());
        // 1280x720 reaches 960*960 pixels: quality "2", compressed low.
        assertEquals(848, encoder[0].getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(800000, encoder[0].getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void thumbIsEmptyWithoutAFrameOrAFolder() throws Exception {
        HostPage page = new HostPage();
        // a file stands where the thumbnail folder goes
        File clip = video(tmp.getRoot(), "clip.mp4", MIB, 640, 480, 5000);
        // A plain file named DemoVideoApp means the fristFrame folder cannot be made under it, so
        // the thumbnail comes back empty.
        File folder = new File(Environment.getExternalStorageDirectory(), "DemoVideoApp");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertEquals("", call(page, "PlugModule", "getVideoThumb", clip.getPath()).get("fristFramePath"));
        // an audio-only file has no video frame
        assertTrue(folder.delete());
        // An empty file with no metadata or frame registered stands for the audio-only clip.
        File audio = tmp.newFile("voice.m4a");
        assertEquals("", call(page, "PlugModule", "getVideoThumb", audio.getPath()).get("fristFramePath"));
    }

    @Test
    public void sixtySecondLimitAndPixelBands() throws Exception {
        HostPage page = new HostPage();
        File tooLong = video(tmp.getRoot(), "long.mp4", 2 * MIB, 640, 480, 61000);
        // 61000 ms is past the 60 s limit, so compressVideo refuses with result "0" and reports
        // the duration in seconds.
        Map<String, Object> rejected = call(page, "PlugModule", "compressVideo", tooLong.getPath());
        assertEquals("0", rejected.get("result"));
        assertEquals(61, ((Number) rejected.get("duration")).intValue());

        // {seconds, MiB, 1 when compression is asked for}
        int[][] bands = {{60, 21, 1}, {60, 20, 0}, {44, 16, 1}, {61, 99, 0}};
        // At 60 s, 21 MiB is compressed and 20 MiB is not; 44 s at 16 MiB is compressed; at 61 s
        // nothing is, even at 99 MiB.
        for (int[] c : bands) {
            File file = video(tmp.getRoot(), c[0] + "s" + c[1] + ".mp4", c[1] * MIB, 640, 480, c[0] * 1000L);
            assertEquals(c[0] + " s " + c[1] + " MiB", c[2] == 1, VideoCompress.analyzeVideoWhetherCompress(file.getPath()).getBoolean("iscompress"));
        }
        // {width, height, quality}
        int[][] pixels = {{1920, 1080, 1}, {960, 960, 2}, {1280, 720, 2}, {960, 540, 3}, {720, 720, 3}, {719, 720, 4}};
        // Bands go by width*height with the lower bound included: 960x960 and 1280x720 are both
        // 921600 pixels and get 2, 960x540 and 720x720 are both 518400 and get 3, and 719x720 =
        // 517680 falls to 4.
        for (int[] c : pixels) {
            File file = video(tmp.getRoot(), c[0] + "x" + c[1] + ".mp4", MIB, c[0], c[1], 10000);
            assertEquals(c[0] + "x" + c[1], String.valueOf(c[2]), VideoCompress.analyzeVideoWhetherCompress(file.getPath()).getString("quality"));
        }
    }
}
