/*
 * Runs the module end to end under Robolectric as a manual demo, printing every promise call
 * instead of asserting. It shows a large TextView, configures the module with system-property
 * overrides, records for three seconds of simulated main-looper time and stops. It then polls for
 * up to 5 s for the session folder to vanish, which means the server at uploadUrl accepted both
 * files. Last, it blurs a PNG read from disk and prints the result's size.
 */
package com.calsavik.vexo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** Plays the React Native host's part: mvn -q test -Dtest=RNVexoExample [-DapiKey=... -Dquality=...]. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RNVexoExample {

    /**
     * Every Promise method is printed with its arguments and returns null; on blurImage, a String
     * first argument is decoded to report its length and dimensions.
     */
    private static Promise promise(String call) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    Object value = Arrays.toString(args);
                    if (args[0] instanceof String && call.equals("blurImage")) {
                        byte[] png = Base64.decode((String) args[0], Base64.DEFAULT);
                        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
                        value = ((String) args[0]).length() + " Base64 characters, " + image.getWidth() + "x" + image.getHeight();
                    }
                    System.out.println(call + ": " + method.getName() + " " + value);
                    return null;
                });
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView content = new TextView(activity);
        content.setText("The app's screen");
        content.setTextSize(40);
        activity.setContentView(content);
        // Running the pending main-looper work lays out the view, so it has a size before
        // recording starts.
        shadowOf(Looper.getMainLooper()).idle();
        BridgeReactContext context = new BridgeReactContext(activity.getApplication());
        context.onHostResume(activity);
        RNVexoModule module = (RNVexoModule) new RNVexoPackage().createNativeModules(context).get(0);
        // The shadow encoder copies each input buffer to output unchanged; its 2 << 20 =
        // 2097152-byte buffers must hold one YUV frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(2 << 20, 2 << 20, (in, out) -> out.put(in)));

        String sessionId = System.getProperty("sessionId", "session-1");
        module.configureWithApiKey(System.getProperty("apiKey", "example-key"), System.getProperty("deviceId", "device-1"),
                JavaOnlyMap.of("enabled", true, "quality", System.getProperty("quality", "medium"),
                        "frameRate", Double.valueOf(System.getProperty("frameRate", "5")),
                        "uploadUrl", System.getProperty("uploadUrl", "http://127.0.0.1:8080/replays")),
                promise("configureWithApiKey"));
        module.startRecording(sessionId, promise("startRecording"));
        // Advances the simulated clock by 3 s, running each posted frame task: about 15 frames at
        // 5 fps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        module.stopRecording(promise("stopRecording"));
        // The same folder the module uses for sessions (RNVexoModuleTest's replaysDir), plus the
        // session id.
        File session = new File(activity.getDir(activity.getFilesDir().getName(), 0), "co.gallavik.calsavik/" + sessionId);
        // At most 50 polls of 100 ms, 5 s in all, while the upload runs in the background.
        for (int i = 0; i < 50 && session.exists(); i++) {
            Thread.sleep(100);
        }
        System.out.println(session.exists() ? "kept on disk: " + Arrays.toString(session.list()) : "uploaded, removed from disk");

        byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image", "src/test/resources/example.png")));
        module.blurImage(Base64.encodeToString(image, Base64.DEFAULT), Integer.getInteger("radius", 5), promise("blurImage"));
    }

}
