/*
 * Static bridge between the Unity wrapper and the library: most calls forward to JalvibexInternal
 * after turning Unity-friendly types into library ones, such as JSON strings into maps or values,
 * ints into enums and string arrays into lists. Frames go to RecordingSession; the pointer variant
 * needs setInitialTimestampMs first, because it converts Unity time into wall-clock time from the
 * pair that method records. Attachments take a round trip: startGetAttachments stores a future and
 * messages Unity, and Unity answers through setAttachments, which completes it. Callbacks to Unity
 * are sent to the "bgs_gameObject" receiver with string arguments only.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.json.JSONObject;

import app.capture.RecordingSession;
import json.JsonUtils;
import app.support.AppLogger;
import app.support.Ref;
import app.support.ResultFuture;

/**
 This is an adapter class used by jalvibex unity native wrapper.
 Calls back into Unity go through UnityPlayer.UnitySendMessage, looked up by reflection.
 */
@SuppressWarnings("unused")
public class JalvibexUnityAdapter {
  private final static String sLogTag = "JalvibexUnityAdapter";
  private final static boolean sIsVerbose = false;

  // System traces (names prefixed with "___"), keyed without the prefix.
  private final static HashMap<String, TraceEvent> sSystemTracesMap = new HashMap<>();

  /**
   * Shared scratch holder for getValue; setAttribute and trace lock on it so one thread's write
   * and the read that follows cannot interleave with another thread's call.
   */
  private static final Ref<Object> mValueHolder = new Ref<>();

  private static final String VALUE_NAME = "value";

  /**
   * Both timestamps stay 0 until setInitialTimestampMs sets them together, and until then a
   * frame's time passes through unchanged.
   */
  private static long sInitialUnityTimestamp;
  private static long sInitialAndroidTimestamp;
  /**
   * Updated only by the onNewFrame overload when it gets a zero frame pointer.
   */
  private static int sFrameWidth;
  private static int sFrameHeight;

  private final static Object sAttachmentsSetFutureSyncObject = new Object();
  /**
   * Holds only the latest request's future; a new startGetAttachments replaces it, and
   * setAttachments completes whichever one is current.
   */
  private static ResultFuture<ArrayList<CustomAttachment>> sAttachmentsSetFuture;

  /**
   * Filled lazily on first use; concurrent first calls may each do the lookup, and each stores the
   * same class or method.
   */
  private static volatile Class sUnityPlayerClass;
  private static volatile Method sSendMessageMethod;

  /**
   * Set by the first launch, so later launch calls skip registering the listener again.
   */
  private static boolean isLifecycleListenerAttached = false;

  private JalvibexUnityAdapter() { }

  public static int getFrameWidth() {
    return sFrameWidth;
  }

  public static int getFrameHeight() {
    return sFrameHeight;
  }

  /**
   * UnitySendMessage takes only strings, so the flag is sent as "true" or "false"; any failure,
   * such as Unity classes not being present, is logged and not rethrown.
   */
  public static void onRecordingStarted(boolean isMediaProjectionEnabled) {
    try {
      getSendMessageMethod().invoke(getUnityPlayerClass(),
              "bgs_gameObject", "JalvibexOnRecordingStarted", String.valueOf(isMediaProjectionEnabled));
    } catch (Exception ex){
      AppLogger.logError(sLogTag, "Failed to call JalvibexOnRecordingStarted method", ex);
    }
  }

  /**
   * The listener is attached and the platform set before the core launch runs; options that fail
   * to parse as a JSON object become a null map.
   */
  public static void launch(Activity activity, String appToken, String options) {
    attachLifecycleEventListener();
    // The bundle asks Unity for attachments only on the "unity" platform.
    JalvibexCore.getInstance().setPlatform("unity");
    JalvibexInternal.launch(activity, appToken, getMap(options));
  }

  public static void showReportDialog(String summary, String description, int severity) {
    showReportDialog(summary, description, severity, null);
  }

  /**
   * A null labels array stays null; otherwise its elements are copied into a mutable list, and the
   * int severity is mapped through IssueSeverity.fromIntValue.
   */
  public static void showReportDialog(String summary, String description, int severity, String[] labels) {
    ArrayList<String> labelList = null;
    if (labels != null) {
      labelList = new ArrayList<String>(Arrays.asList(labels));
    }

    JalvibexInternal.showReportDialog(summary, description, IssueSeverity.fromIntValue(severity), labelList);
  }

  /**
   * Malformed params JSON is logged and passed on as a null map instead of failing the event.
   */
  public static void event(String eventName, String params) {
    JalvibexInternal.event(eventName, getMap(params));
  }

  public static void upload(String summary, String description, int severity) {
    upload(summary, description, severity, null);
  }

  /**
   * Same label and severity conversion as showReportDialog.
   */
  public static void upload(String summary, String description, int severity, String[] labels) {
    ArrayList<String> labelList = null;
    if (labels != null) {
      labelList = new ArrayList<String>(Arrays.asList(labels));
    }

    JalvibexInternal.upload(summary, description, IssueSeverity.fromIntValue(severity), labelList);
  }

  public static void log(String message, int logLevel) {
    JalvibexInternal.log(message, JalvibexLogLevel.fromIntValue(logLevel));
  }
  /**
   * The value must arrive wrapped as {"value":...}; for example {"value":42} sets 42,
   * {"value":[1,2]} sets the text "[1,2]", and a missing key or bad JSON sets nothing.
   */
  public static void setAttribute(String name, String jsonValue) {
    Object value = null;
    boolean haveValue;
    synchronized (mValueHolder) {
      haveValue = getValue(jsonValue, mValueHolder);
      value = mValueHolder.value;
    }

    if (haveValue) {
      JalvibexInternal.setAttribute(name, value);
    }
  }

  public static void clearAttribute(String name) {
    JalvibexInternal.clearAttribute(name);
  }

  public static void clearAllAttributes() {
    JalvibexInternal.clearAllAttributes();
  }

  /**
   * Returns the value wrapped as {"value":...} JSON, or null when the attribute is absent or
   * cannot be serialized.
   */
  public static String getAttribute(String name) {
    return getJsonString(JalvibexInternal.getAttribute(name));
  }

  public static void setEmail(String email) {
    JalvibexInternal.setEmail(email);
  }

  public static String getEmail() {
    return JalvibexInternal.getEmail();
  }

  public static void pause() {
    JalvibexInternal.pause();
  }
  public static void resume() {
    JalvibexInternal.resume();
  }

  /**
   * Parses the value like setAttribute; a trace named "___fps" with {"value":30} is also stored as
   * the system trace "fps", while a name of exactly "___" is not stored.
   */
  public static void trace(String traceName, String jsonValue) {
    Object value = null;
    boolean haveValue;
    synchronized (mValueHolder) {
      haveValue = getValue(jsonValue, mValueHolder);
      value = mValueHolder.value;
    }

    if (haveValue) {
      JalvibexInternal.trace(traceName, value);

      if (traceName != null && traceName.startsWith("___") && traceName.length() > 3){
        // Names starting with the "___" marker are kept as system traces.
        sSystemTracesMap.put(traceName.substring(3), new TraceEvent().withValue(value));
      }
    }
  }

  /**
   * Returns the live map; each system trace name keeps only its latest value, and nothing here
   * removes entries.
   */
  public static HashMap<String, TraceEvent> getEventsState() {
    return sSystemTracesMap;
  }

  public static void showFeedbackActivity() {
    JalvibexInternal.showFeedbackActivity(null);
  }
  public static void setDefaultFeedbackGreeting(String greeting) {
    JalvibexInternal.setDefaultFeedbackGreeting(greeting);
  }

  public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled) {
    JalvibexInternal.logExceptionInfo(exceptionInfo, handled, true, null);
  }

  /**
   * Labels are converted as in upload; the overload without labels passes null.
   */
  public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled, String[] labels) {
    ArrayList<String> labelList = null;
    if (labels != null) {
      labelList = new ArrayList<String>(Arrays.asList(labels));
    }

    JalvibexInternal.logExceptionInfo(exceptionInfo, handled, true, labelList);
  }

  public static void throwException(){
    CrashTestHelper.triggerCrash();
  }

  public static void addSecureRectangle(Rect pixelRect) {
    JalvibexInternal.addSecureRectangle(pixelRect);
  }

  public static void removeAllSecureRectangles() {
    JalvibexInternal.removeAllSecureRectangles();
  }

  public static void removeSecureRectangle(Rect pixelRect) {
    JalvibexInternal.removeSecureRectangle(pixelRect);
  }

  public static ArrayList<Rect> getAllSecureRectangles() {
    return JalvibexInternal.getAllSecureRectangles();
  }

  public static void stop() {
    JalvibexInternal.stop();
  }

  public static void relaunch(String options) {
    JalvibexInternal.relaunch(getMap(options));
  }

  /**
   * The pixel buffer and its stride go to RecordingSession untouched, with the timestamp not
   * converted.
   */
  public static void onNewFrame(ByteBuffer byteBuffer, int width, int height, int pixelStride, long startToFormTimestamp) {
    RecordingSession.getInstance().onGlFrame(byteBuffer, width, height, pixelStride, startToFormTimestamp);
  }

  /**
   * A zero pointer only records the frame size. Otherwise the Unity time is rebased: after
   * setInitialTimestampMs(500) at wall clock 1,700,000, a frame stamped 800 becomes 1,700,000 +
   * (800 - 500) = 1,700,300.
   */
  public static void onNewFrame(long frameBufferPointer, int width, int height, long startToFormTimestamp, boolean doAllOnUiThread) {
    if (frameBufferPointer == 0) {
      sFrameWidth = width;
      sFrameHeight = height;
    } else {
      // startToFormTimestamp is the moment the image was taken (in unity time),
      // therefore we have to convert unity time to android time of this moment
      // i.e. replace unity base time (sInitialUnityTimestamp) with jalvibex base time (sInitialAndroidTimestamp)
      long androidTime = sInitialAndroidTimestamp + (startToFormTimestamp - sInitialUnityTimestamp);
      RecordingSession.getInstance().onNativeFrame(frameBufferPointer, width, height, androidTime, doAllOnUiThread);
    }
  }

  /**
   * Carries no frame data; it only tells the session that a frame is available.
   */
  public static void onNewFrame() {
    RecordingSession.getInstance().onFrameAvailable();
  }

  /**
   * Pairs the given Unity time with the current wall clock; call it before pointer-based frames,
   * or their times are not rebased.
   */
  public static void setInitialTimestampMs(long timestamp){
    sInitialUnityTimestamp = timestamp;
    sInitialAndroidTimestamp = System.currentTimeMillis();
  }

  /**
   * The method informs if the new OpenGL frame can be sent to the recording pipeline.
   * @return true if the new frame can be sent to the recording pipeline
   */
  public static boolean isReadyForNewGlFrame() {
    return RecordingSession.getInstance().isReadyForNewGlFrame();
  }

  public static String getDeviceId(){
      return JalvibexInternal.getDeviceId();
  }

  /**
   * Returns null when the Unity call fails, for example when UnityPlayer is missing; otherwise the
   * future completes only when setAttachments is called.
   */
  public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String parentFolderPath) {
    try {
      // The future exists before Unity is asked, so an answer that comes at once completes it.
      ResultFuture<ArrayList<CustomAttachment>> future = new ResultFuture<>();
      synchronized (sAttachmentsSetFutureSyncObject) {
        sAttachmentsSetFuture = future;
      }

      getSendMessageMethod().invoke(getUnityPlayerClass(),
              "bgs_gameObject", "JalvibexPrepareAttachments", getReportInfoRaw(report, parentFolderPath));

      return future;

    } catch (Exception ex){
      AppLogger.logError(sLogTag, "Failed to prepare attachments", ex);
      return null;
    }
  }

  /**
   * Attachments that arrive when no request has been started are dropped.
   */
  public static void setAttachments(ArrayList<CustomAttachment> attachments) {
    synchronized (sAttachmentsSetFutureSyncObject) {
      if( sAttachmentsSetFuture != null) {
        sAttachmentsSetFuture.set(attachments);
      }
    }
  }

  public static JalvibexAppearance getAppearance(){
    return JalvibexCore.getInstance().getAppearance();
  }

  /**
   * Each lifecycle event is forwarded to Unity as the string form of its int value.
   */
  private static void attachLifecycleEventListener() {
    if (isLifecycleListenerAttached) {
      return;
    }
    isLifecycleListenerAttached = true;

    JalvibexInternal.setLifecycleEventsListener(new LifecycleEventListener() {
      @Override
      public void onEvent(LifecycleEventTypes eventType) {
        try {
          getSendMessageMethod().invoke(getUnityPlayerClass(),
                  "bgs_gameObject", "LifecycleEvent", String.valueOf(eventType.getIntValue()));
        } catch (Exception ex){
          AppLogger.logError(sLogTag, "Failed to call LifecycleEvent method", ex);
        }
      }
    });
  }

  /**
   * Builds "folder|type|severity"; for example folder "cache/a", type X and severity value 2 give
   * "cache/a|X|2".
   */
  private static String getReportInfoRaw(Report report, String parentFolder) {
    StringBuilder infoRaw = new StringBuilder();
    infoRaw.append(parentFolder).append('|');
    infoRaw.append(report.getType()).append('|');
    infoRaw.append(report.getSeverity().getIntValue());
    return  infoRaw.toString();
  }

  /**
   * Wraps any non-null value as {"value":...}; null in gives null out, and a serialization failure
   * is logged and returns null.
   */
  private static String getJsonString(Object value) {
    if (value == null) {
      return null;
    }

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put(VALUE_NAME, JsonUtils.wrapJsonValue(value));
      return jsonObject.toString();
    } catch (Exception ex) {
      AppLogger.logError(sLogTag, "Can't serialize value: " + value.toString(), ex);
      return null;
    }
  }

  /**
   * VALUE_NAME has 5 characters, so the prefix {"value": fills indexes 0 to 8 and index 9 is the
   * first character of the value. When that is [ or {, everything from there up to the last
   * character is kept as text, so {"value":[1,2]} yields "[1,2]". Any other input, including one
   * with a space after the colon, is fully parsed instead. Returns false on null input, a missing
   * key or a parse error, and leaves the holder unchanged in those cases.
   */
  private static boolean getValue(String jsonString, Ref<Object> value) {
    if (jsonString == null) {
      return false;
    }

    // Arrays and objects are passed on as their raw JSON text.
    if (jsonString.startsWith("{\"" + VALUE_NAME + "\":") && jsonString.length() > VALUE_NAME.length() + 5) {
      char afterKeyChar = jsonString.charAt(VALUE_NAME.length() + 4);
      if (afterKeyChar == '[' || afterKeyChar == '{'){
        String jsonSubString = jsonString.substring(VALUE_NAME.length() + 4, jsonString.length() - 1);

        value.value = jsonSubString;

        return true;
      }
    }

    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      if (jsonObject.has(VALUE_NAME)) {
        value.value = jsonObject.get(VALUE_NAME);
        return true;
      }

      AppLogger.logWarning(sLogTag, "Can't deserialize value: " + jsonString);
    } catch (Exception ex) {
      AppLogger.logError(sLogTag, "Can't deserialize value: " + jsonString, ex);
      return false;
    }

    return false;
  }

  /**
   * Null input returns null; a parse failure is logged and also returns null, so callers cannot
   * tell the two apart.
   */
  private static HashMap<String, Object> getMap(String string) {
    if (string == null) {
      return null;
    }

    try {
      JSONObject jsonObject = new JSONObject(string);
      return JsonUtils.toMap(jsonObject);
    } catch (Exception ex) {
      AppLogger.logError(sLogTag, "Failed to parse launch options: " + string, ex);
    }

    return null;
  }

  /**
   * A ClassNotFoundException when Unity is absent propagates to callers, which catch and log it.
   */
  private static Class getUnityPlayerClass() throws ClassNotFoundException {
    if (sUnityPlayerClass == null) {
      sUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
    }

    return sUnityPlayerClass;
  }

  /**
   * The method is looked up with three String parameters; callers pass the class object as the
   * receiver, which reflection ignores for a static method such as UnitySendMessage.
   */
  private static Method getSendMessageMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (sSendMessageMethod == null) {
      Class unityCls = getUnityPlayerClass();
      sSendMessageMethod = unityCls.getDeclaredMethod("UnitySendMessage",
              String.class, String.class, String.class);
    }

    return sSendMessageMethod;
  }
}
