/*
 * Tests RNVexoModule under Robolectric against a real IngestServer, started once per class on a
 * free local port. A pass-through ShadowMediaCodec encoder makes each sample one raw YUV frame.
 * Every test gets a fresh activity, React context and module, and replaysDir is where the module
 * keeps one folder per session. Promises are dynamic proxies that store their last call as text
 * such as "resolve [null]", which the helpers assert. The cases cover configuration errors, upload
 * and cleanup, retry once credentials arrive, sessions that record nothing, deletion on disabling,
 * pruning of the oldest session and the blur round trip.
 */
package com.calsavik.vexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.ReplayMetadata;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import ingest.IngestServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * xhdpi gives 2 pixels per dp, so the 641dp side becomes the 1282-pixel width of the landscape
 * test and 360dp becomes its 720-pixel height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h641dp-xhdpi")
public class RNVexoModuleTest {

    private static File ingestDir;
    private static String uploadUrl;

    private Activity activity;
    private BridgeReactContext context;
    private RNVexoModule module;
    private File replaysDir;
    private String result;

    @BeforeClass
    public static void startIngestServer() throws Exception {
        // Shared by all tests and never cleared; each test uses its own api key, so uploads land
        // in separate device-<key> folders.
        ingestDir = Files.createTempDirectory("ingest").toFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // main returns after server.start, and the server keeps serving on its own threads for the
        // rest of the run.
        IngestServer.main(new String[] {String.valueOf(port), ingestDir.getPath()});
        uploadUrl = "http://127.0.0.1:" + port + "/replays";
    }

    @Before
    public void setUp() {
        // The buffers are 1 << 20 = 1048576 bytes; the low-preset landscape frame of 614880 bytes
        // fits.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        context = new BridgeReactContext(activity.getApplication());
        context.onHostResume(activity);
        List<?> modules = new RNVexoPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        module = (RNVexoModule) modules.get(0);
        replaysDir = new File(activity.getDir(activity.getFilesDir().getName(), 0), "co.gallavik.calsavik");
    }

    private Promise promise() {
        // Reset first, so a promise that is never settled leaves null and the following
        // assertEquals fails.
        result = null;
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> result = method.getName() + " " + Arrays.toString(args));
    }

    private void configure(String apiKey, Object... config) {
        // The device id follows the key, so uploads land in ingestDir/device-<key>; a null key
        // gives "device-null".
        module.configureWithApiKey(apiKey, "device-" + apiKey, JavaOnlyMap.of(config), promise());
        assertEquals("resolve [null]", result);
    }

    private void record(String sessionId) {
        module.startRecording(sessionId, promise());
        assertEquals("resolve [null]", result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        module.stopRecording(promise());
        assertEquals("resolve [null]", result);
    }

    private static void awaitGone(File file) throws InterruptedException {
        // Up to 100 polls of 100 ms, 10 s in all, since uploads finish on the uploader's own
        // thread.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.getPath(), file.exists());
    }

    @Test
    public void configureMakesReplaysFolder() {
        assertEquals("RNVexo", module.getName());
        assertTrue(new RNVexoPackage().createViewManagers(context).isEmpty());
        configure(null);
        assertTrue(replaysDir.isDirectory());
    }

    @Test
    public void rejectsWithoutActivityOrConfiguration() {
        // A fresh module that was never configured rejects both start and stop.
        module.startRecording("s", promise());
        assertEquals("reject [Start session replay error, Module is not configured]", result);
        module.stopRecording(promise());
        assertEquals("reject [Stop session replay error, Module is not configured]", result);
        // This context never had onHostResume, so it has no current activity and configuration
        // rejects.
        module = new RNVexoModule(new BridgeReactContext(activity.getApplication()));
        module.configureWithApiKey("key", "device", JavaOnlyMap.of(), promise());
        assertEquals("reject [Failed to configure, Main activity cannot be null]", result);
    }

    @Test
    public void uploadsRecordedVideoAndMetadata() throws Exception {
        configure(null);
        // +land swaps the sides, so the new activity's root becomes 1282x720.
        RuntimeEnvironment.setQualifiers("+land");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        configure("k1", "enabled", true, "quality", "low", "frameRate", 5.0, "uploadUrl", uploadUrl);
        record("s1");
        awaitGone(new File(replaysDir, "s1"));
        // The low preset scales the landscape 1282x720 down to 854x480, 1.5 bytes a pixel.
        int frameBytes = 480 * 854 * 3 / 2;
        long videoBytes = new File(ingestDir, "device-k1/s1.mp4").length();
        // Assumes the file holds only whole raw frames, one per sample from the pass-through
        // encoder; 2 s at 200 ms intervals gives at least 10 frames.
        assertEquals(0, videoBytes % frameBytes);
        assertTrue(videoBytes / frameBytes >= 10);
        View root = activity.getWindow().getDecorView().getRootView();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(ingestDir, "device-k1/s1.dat")))) {
            ReplayMetadata metadata = (ReplayMetadata) in.readObject();
            // The metadata keeps the root view's full pixel size, not the 854x480 video size.
            assertEquals(root.getWidth(), metadata.width);
            assertEquals(root.getHeight(), metadata.height);
        }
    }

    @Test
    public void sessionsNotUploadedStayUntilConfigureWithCredentials() throws Exception {
        configure(null, "enabled", true, "uploadUrl", uploadUrl);
        record("s2");
        // IngestServer answers 401 to an empty key, so both uploads fail and the session stays;
        // the sleep lets that attempt finish.
        configure("", "enabled", true, "uploadUrl", uploadUrl);
        Thread.sleep(1000);
        assertTrue(new File(replaysDir, "s2/s2.mp4").length() > 0);
        assertTrue(new File(replaysDir, "s2/s2.dat").isFile());
        // Configuring with a usable key uploads the waiting session under device-k2.
        configure("k2", "enabled", true, "uploadUrl", uploadUrl);
        awaitGone(new File(replaysDir, "s2"));
        assertTrue(new File(ingestDir, "device-k2/s2.mp4").length() > 0);
        assertTrue(new File(ingestDir, "device-k2/s2.dat").isFile());
    }

    @Test
    public void disabledBlockedOrReusedIdRecordNothing() {
        configure("k4", "enabled", false);
        record("off");
        assertFalse(new File(replaysDir, "off").exists());
        configure("k4", "enabled", true, "blocked", true);
        record("blocked");
        assertFalse(new File(replaysDir, "blocked").exists());
        configure(null, "enabled", true);
        // An existing, empty folder with the new id must stay empty, because a reused id gets no
        // recording.
        assertTrue(new File(replaysDir, "reused").mkdir());
        record("reused");
        assertEquals(0, new File(replaysDir, "reused").list().length);
    }

    @Test
    public void disablingWhileRecordingDeletesSession() {
        configure(null, "enabled", true);
        module.startRecording("s5", promise());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Data reaches the video file while recording is still going on, before any stop.
        assertTrue(new File(replaysDir, "s5/s5.mp4").length() > 0);
        configure("k5", "enabled", false);
        // Disabling mid-recording removes the session folder at once, with no stop call.
        assertFalse(new File(replaysDir, "s5").exists());
    }

    @Test
    public void fullSessionsLoseOldestOnNextStart() throws Exception {
        configure(null, "enabled", true);
        File oldest = new File(replaysDir, "oldest");
        File older = new File(replaysDir, "older");
        assertTrue(oldest.mkdir() && older.mkdir() && oldest.setLastModified(older.lastModified() - 60000));
        try (RandomAccessFile file = new RandomAccessFile(new File(older, "s.mp4"), "rw")) {
            // 50L << 20 = 52428800 bytes in older push the stored total high enough that starting
            // s6 removes oldest, chosen by age, but keeps older.
            file.setLength(50L << 20);
        }
        record("s6");
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        assertTrue(new File(replaysDir, "s6/s6.mp4").isFile());
    }

    @Test
    public void blurSoftensEdgeOfPng() {
        int[] pixels = new int[200];
        for (int i = 0; i < 200; i++) {
            // 20x10 pixels, with columns 0 to 9 black and 10 to 19 white.
            pixels[i] = i % 20 < 10 ? Color.BLACK : Color.WHITE;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        module.blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 3, promise());
        byte[] bytes = Base64.decode(result.substring("resolve [".length(), result.length() - 1), Base64.DEFAULT);
        Bitmap output = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(20, output.getWidth());
        assertEquals(10, output.getHeight());
        // With radius 3, column 0 averages only the black columns 0 to 3.
        assertEquals(Color.BLACK, output.getPixel(0, 5));
        int edge = Color.red(output.getPixel(10, 5));
        // With Toolkit's box blur, column 10 averages columns 7 to 13, three black and four white:
        // 4 * 255 / 7 = 145.
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void blurRejectsWhatIsNoImage() {
        module.blurImage(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT), 3, promise());
        // Bytes that are no image give no bitmap, so the call rejects.
        assertEquals("reject [Blur image error, Could not decode image to bitmap]", result);
    }

}
