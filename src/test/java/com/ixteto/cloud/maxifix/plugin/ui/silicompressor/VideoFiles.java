package com.ixteto.cloud.maxifix.plugin.ui.silicompressor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.ixteto.cloud.example.HostPage;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Video files of a test's own: their size on disk, the metadata and first frame the media retriever
 * gives, and for the transcoder a video and an audio track with a decoder and an H.264 encoder.
 */
public final class VideoFiles {

    public static final long MIB = 1024 * 1024;

    private VideoFiles() {
    }

    public static File video(File dir, String name, long bytes, int width, int height, long durationMs) throws IOException {
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bytes * 8000 / durationMs));
        frame(path);
        return file;
    }

    /** The first frame of path: 320x180. */
    public static void frame(String path) {
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    /**
     * Five video samples and an audio track for file; the decoder makes each 1000-byte sample a raw
     * frame, the encoder writes a hundredth of what it takes. Returns where the encoder's format lands.
     */
    public static MediaFormat[] transcodable(File file, int width, int height) {
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setLong(MediaFormat.KEY_DURATION, 20000000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[5 * 1000]);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[2000]);
        final int frame = width * height * 3 / 2;
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1000, frame, (in, out) -> {
            if (in.hasRemaining()) {
                out.put(new byte[frame]);
            }
        }));
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        final MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(frame, frame, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(new byte[in.remaining() / 100]);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured[0] = format;
            }
        }));
        return configured;
    }

    /** Width and height of a JPEG file. */
    public static int[] jpegSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static Map<String, Object> call(HostPage page, String module, String method, Object... args) {
        page.call(module, method, JSON.toJSONString(args));
        return page.lastData();
    }

    /** The one file in dir; fails when there is none or more. */
    public static File onlyFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length != 1) {
            throw new AssertionError("expected one file in " + dir);
        }
        return files[0];
    }
}
