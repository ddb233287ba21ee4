/*
 * Runs screen projection for the shared RecordingSession's ScreenCapturer as a foreground service,
 * driven by boolean extras on the intent that starts it. Callers build intents with
 * createStartIntent or createPauseIntent. onStartCommand reads those extras and, for a start,
 * either has the top activity show the permission screen or puts the service in the foreground and
 * starts projection, then stores the result in the session state. needsPermissionPrompt can itself
 * post the notification and restart projection, so it has side effects. onDestroy stops the
 * capturer, so stopping the service ends capture.
 */
package com.jalvibex.library.screencapture.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.ReportNotifier;
import com.jalvibex.library.util.gui.ViewUtils;

import app.capture.RecordingSession;
import app.capture.ScreenCapturer;

public class MediaProjectionService extends Service {

    /**
     * Each intent factory sets one of these keys to true. onStartCommand checks the start key
     * before the pause key, so an intent carrying both is handled as a start.
     */
    private static final String MEDIA_PROJECTION_SERVICE_START_EXTRA = "JalvibexMediaProjectionService:start";
    private static final String MEDIA_PROJECTION_SERVICE_PAUSE_EXTRA = "JalvibexMediaProjectionService:pause";

    public static Intent createStartIntent(Context context) {
        return createServiceIntent(context).putExtra(MEDIA_PROJECTION_SERVICE_START_EXTRA, true);
    }

    /**
     * Carries neither extra, so onStartCommand takes no capture action for it and only returns
     * START_NOT_STICKY.
     */
    public static Intent createServiceIntent(Context context) {
        return new Intent(context, MediaProjectionService.class);
    }

    public static Intent createPauseIntent(Context context) {
        return createServiceIntent(context).putExtra(MEDIA_PROJECTION_SERVICE_PAUSE_EXTRA, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns true when there is no projection data to reuse. When isAndroid14Plus is false, it
     * posts the foreground notification before restartProjection and returns true only if the
     * restart fails. When there is data and isAndroid14Plus is true, it returns false without
     * restarting anything, and onStartCommand starts projection.
     */
    private boolean needsPermissionPrompt() {
        ScreenCapturer capturer = RecordingSession.getInstance().getScreenCapturer();

        if (capturer.hasNoProjectionData()) {
            return true;
        } else if (!capturer.isAndroid14Plus()) {
            startForegroundNotification();
            return !capturer.restartProjection();
        }

        return false;
    }

    private void startForegroundNotification() {
        ReportNotifier notifier = JalvibexCore.getInstance().getNotifier();
        Notification notification = notifier.createNotification(this);

        // With no notification the service stops itself instead of calling startForeground;
        // onDestroy then stops the capturer.
        if (notification == null) {
            stopSelf();
            return;
        }

        // From API 29 the three-argument overload declares the media projection foreground type;
        // older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notifier.getNotificationId(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(notifier.getNotificationId(), notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean starting = intent.getBooleanExtra(MEDIA_PROJECTION_SERVICE_START_EXTRA, false);
        boolean pausing = intent.getBooleanExtra(MEDIA_PROJECTION_SERVICE_PAUSE_EXTRA, false);
        RecordingSession recordingSession = RecordingSession.getInstance();
        ScreenCapturer capturer = recordingSession.getScreenCapturer();

        if (starting) {
            // Setup runs when either projection or capture is not running. When both run, the
            // else-if only re-reports state 1002, and only if the capturer is active.
            if (!capturer.isProjectionStarted() || !capturer.isCaptureStarted()) {
                if (needsPermissionPrompt()) {
                    Activity activity = JalvibexCore.getInstance().getActivityTracker().getTopActivity();

                    // When no top activity is usable, nothing is launched and the session state is
                    // left unchanged.
                    if (ViewUtils.canBeUsed(activity)) {
                        activity.startActivity(RequestPermissionsActivity.getIntent(activity, true));
                        // Zero for both animations, so the permission screen opens with no
                        // transition.
                        activity.overridePendingTransition(0, 0);
                    }
                } else {
                    boolean success;

                    // If projection already runs and only capture is missing, this counts as
                    // success without starting projection again.
                    if (!capturer.isProjectionStarted()) {
                        startForegroundNotification();
                        success = capturer.startProjection();
                    } else {
                        success = true;
                    }

                    if (success) {
                        recordingSession.setState(1002, null, false);
                    } else {
                        recordingSession.setState(1003, null, false);
                    }
                }
            } else if (capturer.isProjectionStarted() && capturer.isActive()) {
                recordingSession.setState(1002, null, false);
            }
        } else if (pausing) {
            capturer.pause();
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including the one caused by stopSelf when no notification exists.
        RecordingSession.getInstance().getScreenCapturer().stop();
    }
}
