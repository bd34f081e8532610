/*
 * Re-encodes the picture of a video file as a smaller H.264 MP4 and copies its first audio track
 * over unchanged. convertVideo finds the tracks, picks an encoder and a color layout, sets up
 * decoder, encoder and muxer, and hands them to a Transcoder. The Transcoder feeds compressed
 * samples to the decoder, resamples each decoded frame into a byte array laid out for the encoder,
 * queues it and drains encoded output into the muxer. The muxer starts only when the encoder
 * reports its format, and the audio track is added at that moment, so audio samples are written
 * only after the whole video run. The finally block releases every resource and deletes the output
 * unless it was fully written.
 */
package com.ixteto.cloud.maxifix.plugin.ui.silicompressor;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Transcodes a video file to an MP4 file on the platform media APIs: the video track is decoded,
 * scaled and re-encoded as H.264 at a size and bit rate set by the quality level, the audio track
 * is copied over as it is. Runs on the calling thread.
 */
public class VideoController {

    private static final String TAG = "VideoController";

    private static final String MIME_AVC = "video/avc";
    /**
     * Wait for each decoder dequeue, for encoder input dequeues, and for encoder output while
     * waiting for the end; drain(false) polls with zero instead.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Goes only into the encoder format; the encoded frames keep the presentation times of the
     * decoded source frames.
     */
    private static final int FRAME_RATE = 25;
    private static final int I_FRAME_INTERVAL = 2;
    /**
     * Used when the audio track format gives no maximum sample size.
     */
    private static final int AUDIO_BUFFER_SIZE = 256 * 1024;

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile VideoController sInstance;

    public interface CompressProgressListener {
        void onProgress(float percent);
    }

    /**
     * The instance holds no conversion state, since each convertVideo call builds its own codecs
     * and Transcoder.
     */
    public static VideoController getInstance() {
        if (sInstance == null) {
            synchronized (VideoController.class) {
                if (sInstance == null) {
                    sInstance = new VideoController();
                }
            }
        }
        return sInstance;
    }

    /** One plane of a decoded YUV 4:2:0 frame. */
    private static class Plane {
        ByteBuffer buffer;
        /**
         * Byte index of the sample at (0,0); the buffer fallback in scale points chroma planes
         * into the middle of one buffer this way.
         */
        int offset;
        int rowStride;
        /**
         * 1 for planar data, 2 for interleaved U/V.
         */
        int pixelStride;

        Plane(ByteBuffer buffer, int offset, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.offset = offset;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        /**
         * Example: offset 100, rowStride 8, pixelStride 2, so get(3, 1) reads byte 100 + 8 + 6 =
         * 114.
         */
        int get(int x, int y) {
            return buffer.get(offset + y * rowStride + x * pixelStride);
        }
    }

    /**
     * Writes destPath from srcPath. Quality 1 is high, 2 medium, 3 low and 4 super low. Progress
     * goes from 0 to 100. Returns true only when destPath was written; a half-written file is
     * deleted.
     */
    public boolean convertVideo(String srcPath, String destPath, int quality, CompressProgressListener listener) {
        File destFile = new File(destPath);
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        // Stays false on any early return or exception, which makes the finally block delete
        // destPath.
        boolean written = false;
        try {
            videoExtractor.setDataSource(srcPath);
            int videoTrack = findTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                Log.e(TAG, "no video track in " + srcPath);
                return false;
            }
            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
            int srcWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int srcHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Zero when the container gives no duration, which turns off the per-sample progress
            // reports in drain.
            long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            MediaCodecInfo encoderInfo = null;
            int colorFormat = 0;
            // The encoderInfo == null test keeps the first matching codec in list order even
            // though the loop runs on.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (encoderInfo == null && info.isEncoder() && supportsType(info, MIME_AVC)) {
                    for (int format : info.getCapabilitiesForType(MIME_AVC).colorFormats) {
                        // Only these two layouts are accepted because scale can write only planar
                        // or semi-planar frames.
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            encoderInfo = info;
                            colorFormat = format;
                            break;
                        }
                    }
                }
            }
            if (encoderInfo == null) {
                Log.e(TAG, "no H.264 encoder taking YUV 4:2:0 buffers");
                return false;
            }

            // Example: 1920x1080 at quality 2 gives limit 540 and scale 0.5, so 960x540, aligned
            // to 960x528.
            int[] size = outputSize(srcWidth, srcHeight, quality);
            MediaFormat outputFormat = MediaFormat.createVideoFormat(MIME_AVC, size[0], size[1]);
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate(quality));
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            Log.d(TAG, "convertVideo " + srcWidth + "x" + srcHeight + " -> " + outputFormat);
            // Created by name so that the color format chosen above belongs to this codec.
            encoder = MediaCodec.createByCodecName(encoderInfo.getName());
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            // Asks for a flexible YUV output, so that getOutputImage can read the frames.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            // A second extractor lets the audio be read from the start after the video extractor
            // has run to the end.
            audioExtractor.setDataSource(srcPath);
            int audioTrack = findTrack(audioExtractor, "audio/");
            MediaFormat audioFormat = audioTrack < 0 ? null : audioExtractor.getTrackFormat(audioTrack);

            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The rotation is stored as a hint in the MP4; the frames themselves are not turned.
            if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(inputFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            // Only the video track is selected, so readSampleData in Transcoder.run returns video
            // samples only.
            videoExtractor.selectTrack(videoTrack);

            // The size and layout fields are set before run, because scale reads them for every
            // frame.
            Transcoder transcoder = new Transcoder(decoder, encoder, muxer, audioFormat, listener, durationUs);
            transcoder.frameWidth = srcWidth;
            transcoder.frameHeight = srcHeight;
            transcoder.width = size[0];
            transcoder.height = size[1];
            transcoder.colorFormat = colorFormat;
            transcoder.run(videoExtractor);

            // If the encoder never reported a format, the muxer was never started and this write
            // throws, which the catch below turns into a deleted file.
            if (audioFormat != null) {
                audioExtractor.selectTrack(audioTrack);
                // The buffer must hold the largest sample, otherwise readSampleData fails.
                ByteBuffer buffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : AUDIO_BUFFER_SIZE);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int sampleSize;
                while ((sampleSize = audioExtractor.readSampleData(buffer, 0)) >= 0) {
                    // The extractor's sync flag becomes the muxer's key-frame flag; offset is 0
                    // since each read starts at the buffer's start.
                    info.set(0, sampleSize, audioExtractor.getSampleTime(),
                            (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(transcoder.audioTrackIndex, buffer, info);
                    audioExtractor.advance();
                }
            }
            // stop finishes the MP4 and can throw if the muxer never started.
            muxer.stop();
            // Counts as written only with at least one video sample and a non-empty file.
            written = transcoder.videoSamples > 0 && destFile.length() > 0;
            if (written && listener != null) {
                // drain caps progress at 99, so 100 is reported only here, after success.
                listener.onProgress(100);
            }
        } catch (Exception e) {
            Log.e(TAG, "convertVideo failed: " + srcPath, e);
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            release(decoder);
            release(encoder);
            // A failing muxer release is caught so the delete below still runs.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    Log.e(TAG, "muxer release", e);
                }
            }
            if (!written) {
                destFile.delete();
            }
        }
        return written;
    }

    /** Size of the output: the short side is brought down to the quality's limit (never up), both sides a multiple of 16. */
    private static int[] outputSize(int width, int height, int quality) {
        int limit;
        switch (quality) {
            case 1:
                limit = 720;
                break;
            case 2:
                limit = 540;
                break;
            case 3:
                limit = 480;
                break;
            default:
                limit = 360;
                break;
        }
        float scale = Math.min(1f, limit / (float) Math.min(width, height));
        return new int[]{align16(width * scale), align16(height * scale)};
    }

    /**
     * Bits per second for the encoder; unknown quality values get the lowest rate.
     */
    private static int bitRate(int quality) {
        switch (quality) {
            case 1:
                return 2000000;
            case 2:
                return 1200000;
            case 3:
                return 800000;
            default:
                return 450000;
        }
    }

    /**
     * Rounds to the nearest integer, then down to a multiple of 16, never below 16: 540 gives 528,
     * 10 gives 16.
     */
    private static int align16(float value) {
        return Math.max(16, Math.round(value) / 16 * 16);
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 when none does.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * decodedFormat stays null until the decoder reports its output format, so a null format
     * yields the default.
     */
    private static int intValue(MediaFormat format, String key, int defaultValue) {
        return format != null && format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }

    /**
     * stop can throw, for example on a codec that never started; it is logged and release still
     * runs.
     */
    private static void release(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Exception e) {
            Log.e(TAG, "codec stop", e);
        }
        codec.release();
    }

    /** Moves the video track through decoder, scaler and encoder into the muxer. */
    private static class Transcoder {
        /**
         * The three media objects are owned and released by convertVideo; Transcoder only uses
         * them.
         */
        final MediaCodec decoder;
        final MediaCodec encoder;
        final MediaMuxer muxer;
        final MediaFormat audioFormat;
        final CompressProgressListener listener;
        final long durationUs;
        /**
         * Reused by every drain call for encoder output metadata.
         */
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int frameWidth;
        int frameHeight;
        int width;
        int height;
        int colorFormat;
        /**
         * Last output format of the decoder; scale needs it only when no Image is available.
         */
        MediaFormat decodedFormat;
        /**
         * Both indices stay -1 until the encoder's format change adds the tracks to the muxer.
         */
        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        boolean muxerStarted;
        /**
         * Once true, every later drain call returns at once.
         */
        boolean encoderDone;
        /**
         * convertVideo treats zero samples as failure.
         */
        int videoSamples;

        Transcoder(MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer, MediaFormat audioFormat,
                   CompressProgressListener listener, long durationUs) {
            this.decoder = decoder;
            this.encoder = encoder;
            this.muxer = muxer;
            this.audioFormat = audioFormat;
            this.listener = listener;
            this.durationUs = durationUs;
        }

        /**
         * Each pass feeds at most one sample to the decoder, handles at most one decoded output
         * and then drains the encoder without waiting. The loop ends when the decoder gives its
         * end of stream; the final drain(true) waits for the encoder's end.
         */
        void run(MediaExtractor extractor) {
            boolean inputDone = false;
            boolean decodeDone = false;
            MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
            while (!decodeDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the track is used up, so an empty end-of-stream
                        // buffer is queued and input stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample time travels with the frame through decoder and encoder
                            // into the muxer.
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decodedFormat = decoder.getOutputFormat();
                } else if (index >= 0) {
                    // Empty buffers, such as a bare end-of-stream buffer, are not encoded.
                    if (decoded.size > 0) {
                        byte[] frame = scale(decoder, index, decoded);
                        encode(frame, decoded.presentationTimeUs, 0);
                    }
                    // Released only after scale has copied the pixels out, since the codec reuses
                    // the buffer.
                    decoder.releaseOutputBuffer(index, false);
                    if ((decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encode(null, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decodeDone = true;
                    }
                }
                // Regular draining keeps the encoder's output moving so that encode can keep
                // getting input buffers.
                drain(false);
            }
            drain(true);
        }

        /** Reads a decoded frame and samples it down to the output size in the encoder's layout. */
        byte[] scale(MediaCodec codec, int index, MediaCodec.BufferInfo decoded) {
            Plane[] planes = new Plane[3];
            Image image = codec.getOutputImage(index);
            // The Image gives each plane its own buffer and strides, so offsets are 0.
            if (image != null) {
                Image.Plane[] imagePlanes = image.getPlanes();
                for (int i = 0; i < 3; i++) {
                    planes[i] = new Plane(imagePlanes[i].getBuffer(), 0, imagePlanes[i].getRowStride(), imagePlanes[i].getPixelStride());
                }
            } else {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // Stride falls back to the width and slice height to the height, first from the
                // decoder format, then the source size.
                int stride = intValue(decodedFormat, MediaFormat.KEY_STRIDE, intValue(decodedFormat, MediaFormat.KEY_WIDTH, frameWidth));
                int sliceHeight = intValue(decodedFormat, MediaFormat.KEY_SLICE_HEIGHT, intValue(decodedFormat, MediaFormat.KEY_HEIGHT, frameHeight));
                int format = intValue(decodedFormat, MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                // Chroma starts after stride * sliceHeight luma bytes: stride 1920 and slice
                // height 1088 put it at offset + 2088960.
                int chroma = decoded.offset + stride * sliceHeight;
                planes[0] = new Plane(buffer, decoded.offset, stride, 1);
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    // Interleaved U/V rows share the luma row stride; V is one byte after U.
                    planes[1] = new Plane(buffer, chroma, stride, 2);
                    planes[2] = new Plane(buffer, chroma + 1, stride, 2);
                } else {
                    // Planar U and V are quarter-size planes with half the stride; V follows the U
                    // plane of stride / 2 * (sliceHeight / 2) bytes.
                    planes[1] = new Plane(buffer, chroma, stride / 2, 1);
                    planes[2] = new Plane(buffer, chroma + stride / 2 * (sliceHeight / 2), stride / 2, 1);
                }
            }
            // One luma byte per pixel plus two quarter-size chroma planes, width * height * 3 / 2
            // bytes.
            byte[] frame = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                int sy = y * frameHeight / height;
                for (int x = 0; x < width; x++) {
                    frame[y * width + x] = (byte) planes[0].get(x * frameWidth / width, sy);
                }
            }
            int chromaWidth = width / 2;
            int chromaHeight = height / 2;
            int uStart = width * height;
            // The layout follows the color format chosen for the encoder in convertVideo.
            boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            for (int y = 0; y < chromaHeight; y++) {
                int sy = y * (frameHeight / 2) / chromaHeight;
                for (int x = 0; x < chromaWidth; x++) {
                    int sx = x * (frameWidth / 2) / chromaWidth;
                    byte u = (byte) planes[1].get(sx, sy);
                    byte v = (byte) planes[2].get(sx, sy);
                    if (semiPlanar) {
                        // Semi-planar output puts U then V in each pair, and each chroma row is
                        // width bytes long.
                        frame[uStart + y * width + 2 * x] = u;
                        frame[uStart + y * width + 2 * x + 1] = v;
                    } else {
                        // Planar output writes the whole U plane, then the whole V plane.
                        frame[uStart + y * chromaWidth + x] = u;
                        frame[uStart + chromaWidth * chromaHeight + y * chromaWidth + x] = v;
                    }
                }
            }
            if (image != null) {
                // Closed after copying so the codec gets the image back before its buffer is
                // released in run.
                image.close();
            }
            return frame;
        }

        /** Queues one raw frame (or the end of the stream, for a null frame) into the encoder. */
        void encode(byte[] frame, long presentationTimeUs, int flags) {
            int index;
            while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            int size = 0;
            if (frame != null) {
                ByteBuffer buffer = encoder.getInputBuffer(index);
                // clear resets position to 0 so the frame lands at the buffer's start.
                buffer.clear();
                buffer.put(frame);
                size = frame.length;
            }
            // A null frame queues size 0 with the end-of-stream flag.
            encoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        }

        /** Writes what the encoder has ready; at the end waits for its end of stream. */
        void drain(boolean untilEnd) {
            while (!encoderDone) {
                int index = encoder.dequeueOutputBuffer(info, untilEnd ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!untilEnd) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // All tracks must be added before muxer.start, so the audio track is added
                    // here too and later written by convertVideo.
                    videoTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    if (audioFormat != null) {
                        audioTrackIndex = muxer.addTrack(audioFormat);
                    }
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer buffer = encoder.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Already in the output format that went to the muxer.
                        info.size = 0;
                    }
                    if (info.size > 0) {
                        if (!muxerStarted) {
                            // Thrown out of run into convertVideo's catch, which leads to the file
                            // being deleted.
                            throw new IllegalStateException("encoder gave data before its format");
                        }
                        // Restricts the buffer to the valid bytes before handing it to the muxer.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(videoTrackIndex, buffer, info);
                        videoSamples++;
                        if (listener != null && durationUs > 0) {
                            // Example: a sample at 3 s of a 12 s video reports 25; the cap keeps
                            // 100 for convertVideo's success report.
                            listener.onProgress(Math.min(99f, info.presentationTimeUs * 100f / durationUs));
                        }
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // Set from the last buffer's flags; it ends this loop and every later drain.
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        }
    }
}
