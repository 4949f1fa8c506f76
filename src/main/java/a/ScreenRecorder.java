/*
 * start builds an H.264 MediaCodec encoder and an MPEG-4 MediaMuxer, then posts recordFrame to the
 * main looper. Each frame draws the view into a scaled bitmap, converts it to YUV 4:2:0, queues it
 * if an input buffer is free, drains ready output into the muxer and reposts itself. stop cancels
 * the loop, queues end of stream, drains until the encoder reports it, releases the codec and
 * muxer and passes the file to listener. start, stop and recordFrame share the recorder's lock, so
 * a frame never interleaves with stop.
 */
package a;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

/** Records a view, drawn on the main thread at the frame rate, into an H.264 MPEG-4 file. */
public final class ScreenRecorder {

    public volatile View view;
    public RecordingListener listener;
    public volatile boolean recording;
    public int bitRate;
    public int frameRate;
    public int colorFormat = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * This preset is used whenever bitRate or frameRate stays 0; the constructor sets its width
     * and height from the view.
     */
    public VideoEncoder videoEncoder = new VideoEncoder(325440, 3, 480);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::recordFrame;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private File file;
    private int track;
    private long startNanos;
    private long intervalMs;

    public ScreenRecorder(View view) {
        this.view = view;
        this.videoEncoder.setSize(view.getWidth(), view.getHeight());
    }

    public synchronized void start(File file) {
        // A frameRate of 0 or less falls back to the preset. With frameRate 5, fps is 5 and
        // intervalMs is 1000 / 5 = 200.
        int fps = frameRate > 0 ? frameRate : videoEncoder.frameRate;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoEncoder.width, videoEncoder.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate > 0 ? bitRate : videoEncoder.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Log.e("ScreenRecorder", "No video encoder", e);
            if (codec != null) {
                codec.release();
            }
            return;
        }
        this.file = file;
        // A value of -1 means no muxer track yet; drain sets it on the format change, and stop
        // checks it before calling muxer.stop.
        this.track = -1;
        this.intervalMs = 1000 / fps;
        this.startNanos = SystemClock.elapsedRealtimeNanos();
        this.recording = true;
        handler.post(frameTask);
    }

    public synchronized void stop() {
        if (!recording) {
            return;
        }
        handler.removeCallbacks(frameTask);
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // If no end of stream was queued, the encoder would never report one, so the drain then
        // takes only what is ready.
        drain(index >= 0);
        codec.stop();
        codec.release();
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
        recording = false;
        listener.onRecordingComplete(file);
    }

    private synchronized void recordFrame() {
        if (!recording) {
            return;
        }
        int width = videoEncoder.width;
        int height = videoEncoder.height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole view is scaled into the bitmap: a 1282x720 view drawn into 854x480 scales by
        // about 0.666 both ways.
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        view.draw(canvas);
        // With timeout 0, the frame is dropped if no input buffer is free, even though it was
        // already drawn.
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            byte[] yuv = toYuv(bitmap);
            codec.getInputBuffer(index).put(yuv);
            codec.queueInputBuffer(index, 0, yuv.length, presentationTimeUs(), 0);
        }
        bitmap.recycle();
        drain(false);
        handler.postDelayed(frameTask, intervalMs);
    }

    private long presentationTimeUs() {
        return (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000;
    }

    private void drain(boolean untilEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Each poll blocks for up to 10 ms only while waiting for end of stream; otherwise it
            // takes only what is ready.
            int index = codec.dequeueOutputBuffer(info, untilEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer needs the encoder's output format to add its track, so it starts here,
                // before any sample is written.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are left out because their data travels in the output
                // format the track was added with; samples that arrive before a track exists are
                // dropped.
                if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEnd) {
                return;
            }
        }
    }

    private byte[] toYuv(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // The buffer holds a full Y plane plus two quarter-size chroma planes: 854x480 gives
        // 409920 + 2 * 102480 = 614880 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        boolean planar = colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar;
        int u = width * height;
        // Planar (I420) stores all U and then all V, starting a quarter plane apart. Any other
        // format stores U and V alternating from w*h, with V one byte after U and each stepping by
        // 2.
        int v = planar ? u + u / 4 : u + 1;
        int step = planar ? 1 : 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // BT.601 limited-range integer luma: white gives (220 * 255 + 128) >> 8 = 219,
                // plus 16 is 235, and black gives 16.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not an average; even
                // width and height keep the sample counts matched to the planes.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    u += step;
                    v += step;
                }
            }
        }
        return yuv;
    }

}
