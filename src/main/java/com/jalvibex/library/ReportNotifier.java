/*
 * Builds, posts and cancels the library's single ongoing status notification, which opens the
 * report-sending screen when tapped. createNotification returns null when DeviceEnvironment says
 * notifications are suppressed. Otherwise it registers the channel on Android O and later and
 * assembles the notification through buildNotification, whose title comes from
 * resolveNotificationTitle. showNotification posts the result under one fixed id and
 * cancelNotification removes that id, so a second post replaces the first rather than adding
 * another.
 */
package com.jalvibex.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.StringUtils;

import app.support.AppLogger;
import app.support.DeviceEnvironment;

public class ReportNotifier {


    private final static String     TAG                             = "g";
    private static final int        NOTIFICATION_ID                 = 798952150;
    private final static String     CHANNEL_ID                      = "JalvibexChannel_12345";

    /**
     * Per-instance flag, so a missing title resource is logged on the first failure only, not on
     * every rebuild of the notification.
     */
    private boolean notificationFailureLogged;


    /**
     * Before Android 13 (TIRAMISU) no runtime permission governs posting, so the check is skipped
     * and the answer is true.
     */
    public static boolean canPostNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    private Notification.Builder buildNotification(Context context) {
        String title = resolveNotificationTitle(context);

        Notification.Builder builder =
                new Notification.Builder(context)
                    .setSmallIcon(R.drawable.jalvibex_anteater_icon_white)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true);

        // Only Huawei devices at Android M or below get a large icon; the drawable is cast
        // straight to BitmapDrawable to extract its bitmap.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getDrawable(R.drawable.jalvibex_anteater_red_icon_big);
            builder.setLargeIcon(bitmapDrawable.getBitmap());
        }

            builder.setShowWhen(false);
            builder.setCategory(Notification.CATEGORY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        // The source handed to the send screen carries ReportType.Notification's string, marking
        // this entry point.
        Intent intent = SendBundleActivity.getIntent(context, null, new CreateIssueRequest.Source(ReportType.Notification.toString()));

        // Required for starting an activity from outside an Activity's task, which is the case
        // when the tap fires the pending intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags;
        // From Android R the pending intent is marked immutable. FLAG_UPDATE_CURRENT with the
        // fixed request code 0 makes each rebuild refresh the extras of the one existing pending
        // intent instead of creating another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, intent, flags);

        builder.setContentIntent(resultPendingIntent);
        return builder;
    }

    private String resolveNotificationTitle(Context context) {
        final String DEFAULT_TITLE = context.getString(R.string.jalvibex_notification_report_title);

        JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
        if (appearance == null) {
            return DEFAULT_TITLE;
        }

        // Precedence: a non-empty literal title wins, then a non-zero resource id, then the
        // library's default string; a null appearance goes straight to the default.
        if (!StringUtils.isNullOrEmpty(appearance.NotificationTitle)) {
            return appearance.NotificationTitle;
        }

        final Integer resId = appearance.NotificationTitleResId;
        // Zero is treated like null because 0 is never a valid Android resource id.
        if (resId == null || resId == 0) {
            return DEFAULT_TITLE;
        }

        try {
            return context.getString(appearance.NotificationTitleResId);
        } catch (Resources.NotFoundException ex) {
            if (!notificationFailureLogged) {
                AppLogger.logError(TAG, "Failed to find notification with id " + appearance.NotificationTitleResId, ex);
                notificationFailureLogged = true;
            }
            return DEFAULT_TITLE;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        CharSequence name = context.getString(R.string.jalvibex_lib_name);
        // Low importance with lights and vibration off keeps the ongoing notification quiet.
        // Registering an existing channel id again updates that channel rather than adding a
        // second one.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @SuppressLint("NewApi")
    public void showNotification(Context context) {
        Notification notification = createNotification(context);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public void cancelNotification(Context context) {
        // Mirrors createNotification's early return: when notifications are suppressed, nothing is
        // posted and nothing is cancelled.
        if (DeviceEnvironment.shouldSuppressNotifications(context)) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public Notification createNotification(Context context) {
        if (DeviceEnvironment.shouldSuppressNotifications(context)) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Notification.Builder builder = buildNotification(context);
        return builder.build();
    }

}
