/*
 * ScreenRecorder.stop calls this with the finished video file, after the encoder and muxer are
 * released.
 */
package a;

import java.io.File;

public interface RecordingListener {

    void onRecordingComplete(File videoFile);

}
