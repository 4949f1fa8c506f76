/*
 * Scans replaysDir for session folders that hold <folder>.mp4 and <folder>.dat and queues each
 * pair for upload to config.uploadUrl. One executor thread runs the tasks in queue order. A folder
 * is deleted only when both posts get a 2xx status, and otherwise stays for a later start. apiKey,
 * deviceId and config must be set first; upload copies them when it is called, so later changes
 * leave queued tasks alone.
 */
package a;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends finished sessions to the ingest server, one POST a file, off the main thread. */
public final class ReplayUploader {

    public final Context context;
    public String apiKey;
    public String deviceId;
    public SessionConfig config;

    private final File replaysDir;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ReplayUploader(Context context, File replaysDir) {
        this.context = context;
        this.replaysDir = replaysDir;
    }

    public void start(Context context) {
        // listFiles is null when replaysDir is missing or unreadable, and then nothing is queued.
        File[] sessionDirs = replaysDir.listFiles();
        if (sessionDirs == null) {
            return;
        }
        for (File sessionDir : sessionDirs) {
            File video = new File(sessionDir, sessionDir.getName() + ".mp4");
            File metadata = new File(sessionDir, sessionDir.getName() + ".dat");
            if (video.isFile() && metadata.isFile()) {
                upload(context, video, metadata);
            }
        }
    }

    /** The session folder goes once the server took both files, else it stays for the next start. */
    public void upload(Context context, File video, File metadata) {
        // If config was never set, reading it here throws NullPointerException on the calling
        // thread.
        String url = config.uploadUrl;
        String apiKey = this.apiKey;
        String deviceId = this.deviceId;
        executor.execute(() -> {
            // Both files are checked again on the worker, so a folder queued twice is skipped once
            // the first task has deleted it; because of the && order, the metadata is sent only
            // after the video succeeded.
            if (video.isFile() && metadata.isFile()
                    && post(url, apiKey, deviceId, video) && post(url, apiKey, deviceId, metadata)) {
                FileUtils.delete(video.getParentFile());
            }
        });
    }

    private static boolean post(String url, String apiKey, String deviceId, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode sends the body as it is written rather than buffering the whole
            // file in memory.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("X-Api-Key", apiKey);
            connection.setRequestProperty("X-Device-Id", deviceId);
            connection.setRequestProperty("X-File-Name", file.getName());
            try (OutputStream body = connection.getOutputStream()) {
                Files.copy(file.toPath(), body);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Integer division accepts 200 to 299: 204 / 100 is 2, but 301 / 100 is 3.
            return status / 100 == 2;
        } catch (IOException e) {
            Log.d("ReplayUploader", "Could not upload " + file.getName(), e);
            return false;
        }
    }

}
