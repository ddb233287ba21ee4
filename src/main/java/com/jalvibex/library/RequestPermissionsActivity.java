/*
 * Activity that asks the system for screen-capture permission and reports the outcome to
 * RecordingSession through onScreenCaptureResult. getIntent builds its start intent; onCreate
 * finishes at once unless the activity tracker exists, does not report this class, this is the
 * first creation and video was requested. It then either skips capture, when the user may disable
 * video and has not granted it, or opens the system capture dialog whose answer comes back in
 * onActivityResult. Status 1000 is sent for RESULT_OK, 1001 for a refusal or user-disabled video,
 * and 1003 for an unsupported device or a failure; every exit ends in finish without a transition
 * animation. Static helpers check runtime and foreground-service permissions.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.data.NoVideoReason;

import app.capture.RecordingSession;
import app.support.AppLogger;
import app.support.BackgroundExecutor;

public class RequestPermissionsActivity extends Activity {
  private final static String sLogTag = "RequestPermissionsActivity";
  private final static boolean sIsVerbose = false;

  private static final int REQUEST_MEDIAPROJECTION_CODE = 100;

  private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";

  /**
   * Starts true and is cleared only by a RESULT_OK with data, so every other stop makes onStop
   * report 1001.
   */
  private boolean mCaptureIntentFailed = true;

  public static Intent getIntent(Activity activity, boolean requestVideoRecording) {
    Intent intent = new Intent(activity, RequestPermissionsActivity.class);
    intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);

    return intent;
  }

  /**
   * This method uses the global jalvibex context to
   * check the permission
   * @param permission is the name of the android permission
   * @return whether the permission is granted
   */
  public static boolean isPermissionGranted(String permission) {
    Context context = JalvibexCore.getInstance().getApplication();
    return isPermissionGranted(context, permission);
  }

  /**
   * Before API 23 there are no runtime permissions, so it returns true even for a null context;
   * from API 23 on, a null context gives false.
   */
  public static boolean isPermissionGranted(Context context, String permission) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (context == null) {
        return false;
      }
      return  context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    return  true;
  }

  /**
   * Checks whether the foreground service permissions required
   * for the current API level and target SDK are granted.
   */
  public static boolean isForegroundServiceAllowed() {
    // Each check applies only when both the device API and the app's target SDK reach its level;
    // for example an API 34 device with target 33 checks only FOREGROUND_SERVICE.
    Context context = JalvibexCore.getInstance().getApplication();
    int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
    boolean hasPermission = true;

    // validate Foreground service permission if needed
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && targetSdkVersion >= Build.VERSION_CODES.P) {
      final boolean foregroundPermissionGranted =
              isPermissionGranted("android.permission.FOREGROUND_SERVICE");
      hasPermission = hasPermission && foregroundPermissionGranted;
    }

    // validate Foreground service Media Projection permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      final boolean foregroundPermissionGranted =
              isPermissionGranted("android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION");
      hasPermission = hasPermission && foregroundPermissionGranted;
    }

    return hasPermission;
  }

  /**
   * On success the activity stays open to receive the dialog's result; only the two failure paths
   * store a NoVideoReason, report a status and finish here.
   */
  private void startScreenCaptureActivityOrFinish() {
    JalvibexCore core = JalvibexCore.getInstance();

    NoVideoReason noVideoReason = null;
    // check that user can disable recording
    if (core.getOptions().canUserDisableVideo() && !core.getPreferences().isScreenCapturePermissionGranted()) {
      AppLogger.logInternal(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.UserDisabled", true);
      noVideoReason = NoVideoReason.UserDisabled;
    }
    else
    {
      if (!safeStartScreenCaptureActivity()) {
        AppLogger.logInternal(sLogTag, "startScreenCaptureActivityOrFinish: NoVideoReason.MediaProjectionUnsupported", true);
        noVideoReason = NoVideoReason.MediaProjectionUnsupported;
      }
    }

    if (noVideoReason != null) {
      core.setNoVideoReason(noVideoReason);

      int status = 1003;
      if (noVideoReason == NoVideoReason.UserDisabled) {
        status = 1001;
      }

      informListenerWithoutScreenCapture(status, false);
      finish();
    }
  }

  /**
   * Only ActivityNotFoundException is caught here; any other exception reaches onCreate's catch,
   * which reports 1003.
   */
  private boolean safeStartScreenCaptureActivity() {
    try {
      MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIAPROJECTION_CODE);
      return true;
    // No activity may be available to handle the screen capture intent.
    } catch (ActivityNotFoundException ex) {
      return false;
    }
  }

  /**
   * Exceptions thrown by the session are logged and swallowed, so reporting never breaks the
   * activity's exit path.
   */
  private void informListenerWithoutScreenCapture(int status, boolean justGettingBackground) {
    try {
      RecordingSession.getInstance().onScreenCaptureResult(status, null, justGettingBackground);
    } catch (Exception ex) {
      AppLogger.logError(sLogTag, "ScreenCapture.informListenerWithoutScreenCapture() method failed", ex);
    }
  }

  @Override
  @SuppressLint("NewApi")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      ActivityTracker activityTracker = JalvibexCore.getInstance().getActivityTracker();

      // With no tracker, or when the tracker reports this class, the activity finishes without
      // reporting anything to the session.
      if (activityTracker == null || activityTracker.isActivityOf(RequestPermissionsActivity.class)) {
        if (activityTracker == null) {
          AppLogger.logWarning(sLogTag, "JalvibexEnvironment is not initialized: " + JalvibexCore.getInstance().getInitializationState());
        }

        finish();
        return;
      }

      boolean isVideoRecording = getIntent().getBooleanExtra(EXTRA_VIDEO_RECORDING, false);

      // Screen capture is requested only on the first creation of the activity.
      if (savedInstanceState == null && isVideoRecording) {
        startScreenCaptureActivityOrFinish();
      } else {
        finish();
      }
    } catch (Exception | OutOfMemoryError ex) {
      // OutOfMemoryError is caught too, so the session still receives 1003 before the activity
      // finishes.
      AppLogger.logError(sLogTag, "RequestPermissionsActivity.onCreate() method failed", ex);
      informListenerWithoutScreenCapture(1003, false);
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    // Results for other request codes are ignored apart from the finish below.
    if (requestCode == REQUEST_MEDIAPROJECTION_CODE) {
      // A non-cancelled result with data that is not RESULT_OK does nothing here and leaves the
      // failure flag set for onStop.
      if (resultCode != RESULT_CANCELED && data != null) {
        if (resultCode == RESULT_OK) {
          mCaptureIntentFailed = false;

          // Pass the capture intent on from a task posted to the main looper.
          BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
              try {
                RecordingSession.getInstance().onScreenCaptureResult(1000, data, false);
              } catch (Exception | OutOfMemoryError ex) {
                AppLogger.logError(sLogTag, "Failed to notify ScreenCapture.", ex);
              }
            }
          });
        }
      } else {
        // Reached on cancel or when no data came back; the stored refusal is written only when
        // users may disable video and the result was a cancel, and status 1001 is sent in every
        // case.
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getOptions().canUserDisableVideo() && resultCode == RESULT_CANCELED) {
          core.getPreferences().setScreenCapturePermissionGranted(false);
        }

        RecordingSession.getInstance().onScreenCaptureResult(1001, null, false);
      }
    }

    // Finishes after any result, whether or not the request code matched.
    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Passes true when the tracker counts no activities at the moment this one stops.
    boolean justGettingBackground = JalvibexCore.getInstance().getActivityTracker().getActivityCount() == 0;

    try {
      if (mCaptureIntentFailed){
        informListenerWithoutScreenCapture(1001, justGettingBackground);
      }
    } catch (Exception | OutOfMemoryError ex) {
      informListenerWithoutScreenCapture(1003, justGettingBackground);
      AppLogger.logError(sLogTag, "RequestPermissionsActivity.onStop() method failed", ex);
    }
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(0, 0);
  }
}
