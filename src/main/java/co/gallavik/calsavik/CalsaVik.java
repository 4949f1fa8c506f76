/*
 * Records the app's screen into per-session folders, writes a metadata file beside each finished
 * video and hands both to an uploader, and also blurs Base64-encoded images. configure must run
 * first: it creates the replays directory, the uploader and the recorder, and registers this
 * object as the recorder's listener. startRecording prunes old sessions, creates the session
 * folder and sets up the encoder. When the recorder reports a finished file through
 * onRecordingComplete, the metadata is written and the upload is started. The shared SessionConfig
 * decides at every stage whether recording is allowed at all.
 */
package co.gallavik.calsavik;

import a.DirectoryStats;
import a.FileUtils;
import a.RecordingListener;
import a.ReplayMetadata;
import a.ReplayUploader;
import a.ScreenRecorder;
import a.SessionConfig;
import a.VideoEncoder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public final class CalsaVik implements RecordingListener {

    /**
     * Stays null until the first configure call, so the other methods must not run before it.
     */
    public ScreenRecorder screenRecorder;
    public File replaysDir;
    /**
     * Also serves as the "configured" flag checked by startRecording and stopRecording; being
     * weak, it does not keep a destroyed activity alive.
     */
    public WeakReference<Activity> activityRef;
    public SessionConfig config;
    public ReplayUploader uploader;

    /**
     * Call this once per activity before any recording. The first call creates the replays
     * directory, uploader and recorder. Later calls point the recorder at the given activity and
     * refresh the config and uploader credentials.
     */
    public void configure(
            String apiKey,
            String deviceId,
            Map<String, Object> sessionConfig,
            Activity activity
    ) throws CalsaVikException {
        // Null is rejected before anything is created, so a failed call leaves the object
        // unconfigured.
        if (activity == null) {
            throw new CalsaVikException("Main activity cannot be null");
        }

        // Directory, uploader and recorder are built only once; later calls reuse them and only
        // rebind the activity and view below.
        if (this.activityRef == null) {
            this.activityRef = new WeakReference<>(activity);
            // The replays directory is a "co.gallavik.calsavik" folder inside the app-private
            // directory returned by getDir. A single mkdir is enough because getDir already
            // created the parent.
            this.replaysDir = new File(new ContextWrapper(activityRef.get().getApplicationContext())
                    .getDir(activityRef.get().getApplicationContext().getFilesDir().getName(), Context.MODE_PRIVATE), "co.gallavik.calsavik");
            if (!this.replaysDir.exists() && !this.replaysDir.mkdir()) {
                throw new CalsaVikException("Could not create session replays directory");
            }

            this.uploader = new ReplayUploader(activityRef.get().getApplicationContext(), replaysDir);

            this.config = new SessionConfig(sessionConfig);
            this.screenRecorder = new ScreenRecorder(this.activityRef.get().getWindow().getDecorView().getRootView());
            // Registers this object so the recorder's finished files come back through
            // onRecordingComplete.
            this.screenRecorder.listener = this;
        }
        this.activityRef = new WeakReference<>(activity);
        // Each call retargets the existing recorder at the newest activity's root view, even when
        // credentials are missing.
        this.screenRecorder.view = activity.getWindow().getDecorView().getRootView();

        // If any credential is missing, the call only rebinds the activity, and the config and
        // uploader keep their earlier values.
        if (apiKey == null || deviceId == null || sessionConfig == null) {
            return;
        }

        this.config = new SessionConfig(sessionConfig);
        // A config that disables or blocks recording also stops a recording already in progress.
        if (screenRecorder != null && (!this.config.enabled || this.config.blocked)) {
            screenRecorder.stop();
        }

        this.uploader.apiKey = apiKey;
        this.uploader.deviceId = deviceId;
        this.uploader.config = this.config;
        this.uploader.start(this.uploader.context);
    }

    @Override
    public void onRecordingComplete(File videoFile) {
        if (videoFile == null) {
            return;
        }

        // Config may have changed during recording; the whole session folder is dropped instead of
        // being uploaded.
        if (!this.config.enabled || this.config.blocked) {
            FileUtils.delete(videoFile.getParentFile());
            return;
        }

        // startRecording names the video "<sessionId>.mp4", so the metadata file lands beside it
        // as "<stem>.dat".
        String sessionId = FileUtils.stripExtension(videoFile.getName());
        File parentDirectory = videoFile.getParentFile();

        long syncTimestamp = System.currentTimeMillis();
        View rootView = this.screenRecorder.view;
        // Stays empty if the activity has been collected or the package lookup fails; the metadata
        // is still written.
        String appVersion = "";
        Activity activity = this.activityRef.get();
        if (activity != null) {
            try {
                Context context = activity.getApplicationContext();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("CalsaVik", "Failed to get app version." + e.getMessage());
            }
        }
        // Dimensions are read from the root view at completion time, not from when recording
        // started.
        int viewWidth = rootView.getWidth();
        int viewHeight = rootView.getHeight();
        ReplayMetadata metadataObject = new ReplayMetadata(appVersion, viewWidth, viewHeight, syncTimestamp);
        String metadataFileName = String.format("%s.dat", sessionId);
        File metadataFile = new File(parentDirectory, metadataFileName);

        try (FileOutputStream fileStream = new FileOutputStream(metadataFile);
             ObjectOutputStream objectStream = new ObjectOutputStream(fileStream)) {
            objectStream.writeObject(metadataObject);
        } catch (IOException e) {
            // A null file marks the write as failed, and the check below then removes the session
            // so no video remains without metadata.
            metadataFile = null;
            Log.d("CalsaVik", String.format("Could not create session replay metadata file: %s", e.getMessage()));
        }

        if (metadataFile == null) {
            FileUtils.delete(videoFile.getParentFile());
            return;
        }

        // Without credentials the video and metadata are kept on disk and are only removed later
        // by the size cap in startRecording.
        if (this.uploader.apiKey != null && this.uploader.deviceId != null && this.uploader.config != null) {
            this.uploader.upload(this.uploader.context, videoFile, metadataFile);
        } else {
            Log.d("CalsaVik", "Session replay uploader not configured");
        }
    }

    public void startRecording(String sessionId) throws CalsaVikException {
        if (this.activityRef == null) {
            throw new CalsaVikException("Module is not configured");
        }

        // A second start while recording, or a start under a disabled or blocked config, is
        // silently ignored.
        if (this.screenRecorder.recording || !this.config.enabled || this.config.blocked) {
            Log.d("CalsaVik", "Recording not allowed");
            return;
        }

        File directory = new File(this.replaysDir, sessionId);

        // Find the oldest session directory and the total size of all of them
        if (!this.replaysDir.isDirectory()) {
            // This is an unchecked exception, not CalsaVikException.
            throw new IllegalArgumentException("The provided file is not a directory.");
        }
        // listFiles returns null on an I/O error, in which case no pruning happens.
        File[] sessionDirs = this.replaysDir.listFiles();
        DirectoryStats directoryStats = null;
        if (sessionDirs != null) {
            File oldestDir = null;
            long totalBytes = 0L;
            for (File sessionDir : sessionDirs) {
                if (sessionDir.isDirectory()) {
                    if (oldestDir == null || sessionDir.lastModified() < oldestDir.lastModified()) {
                        oldestDir = sessionDir;
                    }
                    totalBytes += FileUtils.directorySize(sessionDir);
                }
            }
            // Integer division truncates to whole megabytes, e.g. 52,428,800 bytes gives 50, while
            // 52,428,799 bytes gives 49.
            directoryStats = new DirectoryStats(oldestDir, totalBytes / 1048576L);
        }
        // At most one folder, the least recently modified, is deleted per start, so a store far
        // over 50 MB shrinks one session at a time.
        if (directoryStats != null && directoryStats.sizeMb >= 50L && directoryStats.oldestDir != null) {
            FileUtils.delete(directoryStats.oldestDir);
        }

        // mkdir also fails when the folder already exists, so reusing a session id skips recording
        // without an error.
        if (!directory.mkdir()) {
            Log.d("CalsaVik", "Could not create session replay directory");
            return;
        }

        File videoFile = new File(directory, String.format("%s.mp4", sessionId));

        this.screenRecorder.bitRate = this.config.bitRate;

        // Encoder presets per quality level
        String quality = this.config.quality;
        // With no quality set, the "low" preset is used.
        if (quality == null) {
            quality = "low";
        }
        VideoEncoder videoEncoder;
        switch (quality) {
            case "very-low":
                videoEncoder = new VideoEncoder(325440, 2, 360);
                break;
            case "medium":
                videoEncoder = new VideoEncoder(579840, 5, 640);
                break;
            case "low":
                videoEncoder = new VideoEncoder(325440, 3, 480);
                break;
            case "high":
                videoEncoder = new VideoEncoder(579840, 15, 720);
                break;
            default:
                // For an unknown quality name, no encoder is assigned and the recorder keeps
                // whatever encoder it already had.
                videoEncoder = null;
                break;
        }
        if (videoEncoder != null) {
            // The encoder is sized to the current root view before the recorder starts.
            videoEncoder.setSize(this.screenRecorder.view.getWidth(), this.screenRecorder.view.getHeight());
            this.screenRecorder.videoEncoder = videoEncoder;
        }

        this.screenRecorder.frameRate = this.config.frameRate;

        // An unrecognised format name falls back to semi-planar.
        String colorFormat = this.config.colorFormat;
        // colorFormat must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (colorFormat) {
            case "YUV420Planar":
                this.screenRecorder.colorFormat = CodecCapabilities.COLOR_FormatYUV420Planar;
                break;
            case "YUV420SemiPlanar":
                this.screenRecorder.colorFormat = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                break;
            default:
                Log.w("ScreenRecorder", String.format("Unknown format name: %s. Defaulting to YUV420SemiPlanar", colorFormat));
                this.screenRecorder.colorFormat = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                break;
        }

        // All recorder settings are assigned before start, so the new session uses them.
        this.screenRecorder.start(videoFile);
    }

    public void stopRecording() throws CalsaVikException {
        if (this.activityRef == null) {
            throw new CalsaVikException("Module is not configured");
        }

        // Stopping when nothing is recording is a no-op rather than an error.
        if (!this.screenRecorder.recording) {
            return;
        }

        this.screenRecorder.stop();
    }

    public String blurImage(String inputStr, int radius) throws CalsaVikException {
        byte[] bytes;
        try {
            // Base64.decode throws IllegalArgumentException on bad input; it is turned into the
            // same error as an undecodable image.
            bytes = Base64.decode(inputStr, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CalsaVikException("Could not decode image to bitmap");
        }
        // decodeByteArray returns null when the bytes are not a supported image format.
        Bitmap bmpToBlur = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmpToBlur == null) {
            throw new CalsaVikException("Could not decode image to bitmap");
        }

        Bitmap output = Toolkit.INSTANCE.blur(bmpToBlur, radius);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        output.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] newBytes = stream.toByteArray();
        // DEFAULT flags insert line breaks into the encoded output.
        return Base64.encodeToString(newBytes, Base64.DEFAULT);
    }

}
