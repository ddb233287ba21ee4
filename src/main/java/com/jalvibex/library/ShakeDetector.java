/*
 * Turns accelerometer samples into shake events for the report form. start registers this listener
 * only when the device has an accelerometer, and stop unregisters it. onSensorChanged keeps the
 * jolt count and the last jolt time between samples, and calls onShake once two jolts land close
 * enough together. onShake reads the core's config and activity tracker at that moment, so turning
 * the trigger off later takes effect without calling stop.
 */
package com.jalvibex.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.jalvibex.library.data.ReportType;

import app.support.AppLogger;

/**
 * Opens the report form when the device is shaken. It listens to the accelerometer through
 * SensorManager between start and stop, which the core calls with the session when the shake
 * trigger is on.
 */
public class ShakeDetector implements SensorEventListener {

    private static final String TAG = "ShakeDetector";

    /**
     * A sample whose acceleration is at least this many g counts as a jolt.
     */
    private static final float JOLT_THRESHOLD_GRAVITY = 2.7f;

    /**
     * Samples closer than this to the previous jolt belong to that jolt.
     */
    private static final long JOLT_SLOP_MS = 250;

    /**
     * Jolts further apart than this start a new count.
     */
    private static final long SHAKE_WINDOW_MS = 1000;

    /**
     * Two jolts in a row make a shake, so a single knock or drop does not open the form.
     */
    private static final int JOLTS_PER_SHAKE = 2;

    /**
     * Non-null only while the listener is registered, which is what lets stop tell whether there
     * is anything to unregister.
     */
    private SensorManager sensorManager;
    private int joltCount;
    private long lastJoltMs;

    /**
     * Starts listening. Without an accelerometer nothing is registered.
     */
    public void start(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager != null ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer == null) {
            AppLogger.logWarning(TAG, "No accelerometer, shake to report is off");
            return;
        }

        // Clears any jolt left from an earlier start, so the first jolt of this session cannot
        // pair with it. lastJoltMs needs no reset because it is only compared while joltCount is
        // above zero.
        joltCount = 0;
        sensorManager = manager;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The length of the acceleration vector in units of g. At rest it is about 1, so a jolt
        // needs roughly 26.5 m/s² in total.
        double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (gForce < JOLT_THRESHOLD_GRAVITY) {
            return;
        }

        // The event timestamp is in nanoseconds, and this turns it into milliseconds.
        long nowMs = event.timestamp / 1000000L;
        if (joltCount > 0) {
            // Example: a jolt at 1000 ms starts the count. A sample at 1200 ms is ignored as part
            // of that jolt, and one at 1400 ms is the second jolt, so onShake runs. If the next
            // jolt had come at 2100 ms instead, the count would reset and that jolt would count as
            // the first.
            if (nowMs - lastJoltMs < JOLT_SLOP_MS) {
                return;
            }
            if (nowMs - lastJoltMs > SHAKE_WINDOW_MS) {
                joltCount = 0;
            }
        }
        lastJoltMs = nowMs;

        if (++joltCount >= JOLTS_PER_SHAKE) {
            // Reset before the callback, so the next shake again needs two fresh jolts.
            joltCount = 0;
            onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The trigger can be turned off on the running config, so it is read at each shake. The form
     * opens only over the app's own screens: not while the app is in the background, and not over
     * one of the SDK's screens.
     */
    private void onShake() {
        JalvibexCore core = JalvibexCore.getInstance();
        JalvibexConfig config = core.getConfig();
        ActivityTracker tracker = core.getActivityTracker();
        if (config == null || !config.getShakeToTrigger() || tracker == null
                || tracker.getActivityCount() == 0 || tracker.isOwnScreenStarted()) {
            return;
        }

        AppLogger.logInfo(TAG, "Shake detected, opening the report form");
        JalvibexInternal.showReportDialog(ReportType.Shake);
    }
}
