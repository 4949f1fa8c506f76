/*
 * Exposes CalsaVik to React Native JavaScript as the "RNVexo" module and turns each call's outcome
 * into a settled promise. Each bridge method forwards its arguments, resolves the promise on
 * success and rejects it with the CalsaVikException message. configureWithApiKey supplies the
 * current activity, which the other calls depend on.
 */
package com.calsavik.vexo;

import android.util.Log;

import co.gallavik.calsavik.CalsaVik;
import co.gallavik.calsavik.CalsaVikException;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class RNVexoModule extends ReactContextBaseJavaModule {

    private static final String TAG = RNVexoModule.class.getSimpleName();

    /**
     * Each module instance owns its own CalsaVik, so configuration does not carry over to
     * another instance.
     */
    private final CalsaVik calsaVik;

    public RNVexoModule(ReactApplicationContext context) {
        super(context);
        this.calsaVik = new CalsaVik();
    }

    @Override
    public String getName() {
        return "RNVexo";
    }

    @ReactMethod
    public void configureWithApiKey(String apiKey, String deviceId, ReadableMap sessionConfig, Promise promise) {
        try {
            // getCurrentActivity can be null when no activity is in the foreground; configure then
            // throws and the promise is rejected.
            this.calsaVik.configure(apiKey, deviceId, sessionConfig.toHashMap(), getCurrentActivity());
            promise.resolve(null);
        } catch (CalsaVikException exception) {
            // Only the configure failure is logged; the other methods just reject.
            Log.i(TAG, String.format("Failed to configure: %s", exception.getMessage()));
            promise.reject("Failed to configure", exception.getMessage());
        }
    }

    @ReactMethod
    public void blurImage(String imageBase64, Integer radius, Promise promise) {
        try {
            // The radius is unboxed to int when it is passed to blurImage.
            String blurredImage = this.calsaVik.blurImage(imageBase64, radius);
            promise.resolve(blurredImage);
        } catch (CalsaVikException e) {
            promise.reject("Blur image error", e.getMessage());
        }
    }

    @ReactMethod
    public void startRecording(String sessionId, Promise promise) {
        try {
            // A start that is silently skipped inside CalsaVik still resolves with null.
            this.calsaVik.startRecording(sessionId);
            promise.resolve(null);
        } catch (CalsaVikException e) {
            promise.reject("Start session replay error", e.getMessage());
        }
    }

    @ReactMethod
    public void stopRecording(Promise promise) {
        try {
            this.calsaVik.stopRecording();
            promise.resolve(null);
        } catch (CalsaVikException e) {
            promise.reject("Stop session replay error", e.getMessage());
        }
    }

}
