/*
 * Exercises the two ways a user can open the report form from outside the app's code: a
 * notification posted at launch and a shake of the device. Each test launches through the sdk rule
 * and fires the trigger through Robolectric shadows. It then reads the next started activity and
 * checks that it is SendBundleActivity and that its report source names the trigger. Last, it
 * calls JalvibexInternalAdapter.stop(true) and checks that the trigger's resource, the
 * notification or the sensor listener, is gone.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import testsupport.StandInSdk;

@RunWith(RobolectricTestRunner.class)
public class ReportTriggersTest {
    @Rule
    public final StandInSdk sdk = new StandInSdk();

    @Test
    public void notificationShownAtLaunchOpensTheFormAndIsCancelledAtStop() throws Exception {
        // The grant comes before launch, since the notification is looked for right after launch
        // returns.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sdk.launch(Jalvibex.Option.ShakeToTrigger, false);

        NotificationManager manager = sdk.app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // Sending the content PendingIntent is what a tap on the notification does; Robolectric
        // records the activity it starts on the application.
        notification.contentIntent.send();
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals(SendBundleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Notification", sourceOf(started).type);

        // The form, opened without a prepared report, stays open.
        ActivityController<SendBundleActivity> form = sdk.track(Robolectric.buildActivity(SendBundleActivity.class, started)).setup();
        assertFalse(form.get().isFinishing());

        // Stopping must cancel the notification, so none is left with the manager.
        JalvibexInternalAdapter.stop(true);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void twoJoltsOverTheAppOpenTheFormAndStopUnregistersTheDetector() throws Exception {
        SensorManager sensorManager = sdk.app.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        // Added before launch so the sensor exists when launch registers the listener that the
        // last assertion expects to be gone.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        sdk.launch(Jalvibex.Option.NotificationBarTrigger, false);

        // About 3 g. A shake while the app has no screen open is ignored.
        shadowSensors.sendSensorEventToListeners(jolt(accelerometer, 1_000));
        // These two jolts are 400 ms apart, the same spacing as the pair that triggers later, so
        // only the lack of an open screen keeps them from counting.
        shadowSensors.sendSensorEventToListeners(jolt(accelerometer, 1_400));
        // Idling runs whatever the detector posted to the main thread before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        // A single jolt is a knock, not a shake.
        sdk.start(Activity.class);
        // This jolt comes 1600 ms after the ignored pair; the assertion below shows it is not
        // combined with them.
        shadowSensors.sendSensorEventToListeners(jolt(accelerometer, 3_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(sdk.app).getNextStartedActivity());

        // This jolt comes 400 ms after the previous one, which completes a shake.
        shadowSensors.sendSensorEventToListeners(jolt(accelerometer, 3_400));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(sdk.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SendBundleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Shake", sourceOf(started).type);

        JalvibexInternalAdapter.stop(true);
        // Stop must unregister the detector's sensor listener.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    /**
     * Builds one accelerometer reading of 30 on the x axis only. SensorEvent timestamps are
     * nanoseconds, so timeMs is multiplied by 1_000_000, and 1_400 ms becomes 1_400_000_000.
     */
    private static android.hardware.SensorEvent jolt(Sensor sensor, long timeMs) {
        return SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[] {30f, 0f, 0f})
                .setTimestamp(timeMs * 1_000_000L)
                .build();
    }

    /**
     * Finds the report source by its type among all extras, so the test does not depend on the
     * extra's key. When none is found it fails and puts the intent in the message.
     */
    private static CreateIssueRequest.Source sourceOf(Intent intent) {
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof CreateIssueRequest.Source) {
                return (CreateIssueRequest.Source) value;
            }
        }
        throw new AssertionError("no report source in " + intent);
    }
}
