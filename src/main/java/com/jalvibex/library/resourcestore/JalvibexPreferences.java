/*
 * Stores the library's own state in a SharedPreferences file named after the app package, each
 * value under a fixed key with a typed getter and setter built on BasePreferences. The state
 * includes the session, identifiers, generations, feedback data, crash flags and cold start
 * timestamps. open creates the instance, runs the migrator and then stamps the current file name
 * and version 2. PREFERENCE_KEYS and the derived removableKeys decide which keys clean(), getAll()
 * and isEmpty() touch. The JSON-parsing getters written here return null for absent or unparseable
 * values.
 */
package com.jalvibex.library.resourcestore;

import app.crash.SignatureBlacklist;

import android.content.Context;

import com.jalvibex.library.R;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import json.JsonUtils;
import prefs.migration.PrefsMigrator;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import app.support.AppLogger;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvibexPreferences extends BasePreferences {
    /**
     * Tag for the error logs written when the log file map fails to convert in either direction.
     */
    private static final String logTag = "a";

    /**
     * Keys erased by removeAll: every listed key except the stored file name and version. A clean
     * therefore keeps the stamps that hasNameChanged and isVersionLegacy read.
     */
    private static final String[] removableKeys;

    /**
     * Application context, used to resolve the reporter email key from string resources.
     */
    private Context appContext;

    /**
     * Only keys listed here take part in clean(), getAll() and isEmpty(). ADVERTISING_ID_KEY,
     * VOLATILE_ID_KEY and the reporter email key are not listed, so clean() keeps them and
     * isEmpty() ignores them. A new key must be added in the static block to be cleared and
     * counted.
     */
    public static final Set<String> PREFERENCE_KEYS = new HashSet<>();

    /**
     * Appended to the package name to form the file name; see getPreferencesName(Context).
     */
    private static final String SHARED_PREF_FILE_NAME_SUFFIX = "_jalvibex_preferences";

    public static final String DEVICE_ID_KEY = "jalviBex:appId";

    public static final String ADVERTISING_ID_KEY = "jalviBex:appId2";

    public static final String VOLATILE_ID_KEY = "jalviBex:appId3";

    public static final String JALVIBEX_SESSION_KEY = "jalviBex:session";

    public static final String JALVIBEX_CURRENT_VIDEO_INFO_KEY = "jalviBex:currentVideoInfo";

    public static final String JALVIBEX_CURRENT_GENERATION_KEY = "jalviBex:currentGeneration";

    public static final String JALVIBEX_GENERATIONS_TO_SEND_KEY = "jalviBex:generationsToSend";

    public static final String JALVIBEX_SINCE_ENTER_BACKGROUND_KEY = "jalviBex:goToBackgroundTimestamp";

    public static final String JALVIBEX_IS_SEND_BUNDLE_DIALOG_SHOWN_KEY = "jalviBex:isSendBundleDialogShown";

    private static final String DEVICE_IDENTITY_KEY = "jalvibex:deviceIdentity";

    private static final String SCREENSHOT_INDEPENDENT_KEY = "jalvibex:screenshotIndependent";

    private static final String HAVE_SCREENSHOT_KEY = "jalvibex:haveScreenshot";

    private static final String SCREENSHOT_ORIENTATION_KEY = "jalvibex:screenshotOrientation";

    private static final String TOUCH_COUNTER_KEY = "jalvibex:touchCounter";

    private static final String LAST_CRASH_SIGNATURE_BLACK_LIST = "jalvibex:crashSignatureBlackList";

    private static final String IS_APP_INFO_FILE_WRITTEN_KEY = "jalvibex:isAppInfoFileWritten";

    private static final String IS_EMAIL_FOR_FEEDBACK_REQUESTED = "jalvibex:isEmailForFeedbackRequested";

    private static final String FEEDBACK_INITIAL_MESSAGES = "jalvibex:feedbackInitialMessages";

    private static final String FEEDBACK_MESSAGE_IDS_TO_MARK_READ = "jalvibex:feedbackMessageIdsToMarkRead";

    private static final String FEEDBACK_GREETING = "jalvibex:feedbackGreeting";

    private static final String FEEDBACK_NO_MESSAGES = "jalvibex:feedbackNoMessages";

    private static final String JALVIBEX_LAST_APP_TOKEN_KEY = "jalvibex:lastAppToken";

    private static final String USER_ATTRIBUTES_KEY = "jalviBex:userAttributes";

    private static final String JALVIBEX_KILL_SDK_LIST = "jalvibex:killSdkList";

    private static final String LAST_VERSION = "jalvibex:lastVersion";

    private static final String JALVIBEX_INTERNAL_LOG_FILE_MAP = "jalvibex:internalLogFileMap";

    private static final String JALVIBEX_STOP_METHOD_CALLED = "jalvibex:stopMethodCalled";

    private static final String JALVIBEX_RESTART_ON_LAUNCH = "jalvibex:restartOnLaunch";

    private static final String JALVIBEX_SPECIAL_SESSION_ERROR_CODE = "jalvibex:specialSessionErrorCode";

    private static final String sFeedbackLastRequestTimestampKey = "jalvibex:feedbackLastRequestTimestamp";

    private static final String JALVIBEX_IS_APPLICATION_CRASH_OBSERVED = "jalvibex:applicationCrashObserved";

    private static final String JALVIBEX_APP_LAUNCH_CRASH_OCCURRED = "jalvibex:appLaunchCrashObserved";

    private static final String JALVIBEX_IS_SCREEN_CAPTURE_PERMISSION_GRANTED = "jalvibex:screenCapturePermissionGranted";

    private static final String PREFERENCES_VERSION = "jalvibex:preferencesVersion";

    private static final String PREFERENCES_NAME = "jalvibex:preferencesName";

    private static final String COLD_START_BEGIN_TIMESTAMP = "jalvibex:preferencesColdStartBeginTimestamp";

    private static final String COLD_START_END_TIMESTAMP = "jalvibex:preferencesColdStartEndTimestamp";

    private static final String COLD_START_GENERATION = "jalvibex:preferencesColdStartGeneration";

    static {
        PREFERENCE_KEYS.add(JALVIBEX_SESSION_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_CURRENT_VIDEO_INFO_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_CURRENT_GENERATION_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_GENERATIONS_TO_SEND_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_SINCE_ENTER_BACKGROUND_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_IS_SEND_BUNDLE_DIALOG_SHOWN_KEY);
        PREFERENCE_KEYS.add(DEVICE_ID_KEY);
        PREFERENCE_KEYS.add(DEVICE_IDENTITY_KEY);
        PREFERENCE_KEYS.add(HAVE_SCREENSHOT_KEY);
        PREFERENCE_KEYS.add(SCREENSHOT_INDEPENDENT_KEY);
        PREFERENCE_KEYS.add(SCREENSHOT_ORIENTATION_KEY);
        PREFERENCE_KEYS.add(TOUCH_COUNTER_KEY);
        PREFERENCE_KEYS.add(LAST_CRASH_SIGNATURE_BLACK_LIST);
        PREFERENCE_KEYS.add(IS_APP_INFO_FILE_WRITTEN_KEY);
        PREFERENCE_KEYS.add(IS_EMAIL_FOR_FEEDBACK_REQUESTED);
        PREFERENCE_KEYS.add(FEEDBACK_INITIAL_MESSAGES);
        PREFERENCE_KEYS.add(FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
        PREFERENCE_KEYS.add(FEEDBACK_GREETING);
        PREFERENCE_KEYS.add(FEEDBACK_NO_MESSAGES);
        PREFERENCE_KEYS.add(JALVIBEX_LAST_APP_TOKEN_KEY);
        PREFERENCE_KEYS.add(USER_ATTRIBUTES_KEY);
        PREFERENCE_KEYS.add(JALVIBEX_KILL_SDK_LIST);
        PREFERENCE_KEYS.add(LAST_VERSION);
        PREFERENCE_KEYS.add(JALVIBEX_INTERNAL_LOG_FILE_MAP);
        PREFERENCE_KEYS.add(JALVIBEX_STOP_METHOD_CALLED);
        PREFERENCE_KEYS.add(JALVIBEX_RESTART_ON_LAUNCH);
        PREFERENCE_KEYS.add(JALVIBEX_SPECIAL_SESSION_ERROR_CODE);
        PREFERENCE_KEYS.add(sFeedbackLastRequestTimestampKey);
        PREFERENCE_KEYS.add(JALVIBEX_IS_APPLICATION_CRASH_OBSERVED);
        PREFERENCE_KEYS.add(JALVIBEX_APP_LAUNCH_CRASH_OCCURRED);
        PREFERENCE_KEYS.add(JALVIBEX_IS_SCREEN_CAPTURE_PERMISSION_GRANTED);
        PREFERENCE_KEYS.add(PREFERENCES_VERSION);
        PREFERENCE_KEYS.add(PREFERENCES_NAME);
        PREFERENCE_KEYS.add(COLD_START_BEGIN_TIMESTAMP);
        PREFERENCE_KEYS.add(COLD_START_END_TIMESTAMP);
        PREFERENCE_KEYS.add(COLD_START_GENERATION);

        // Builds the removable set from a copy, so removing the name and version keys here leaves
        // PREFERENCE_KEYS whole for getAll and isEmpty.
        Set<String> allRemovableKeys = new HashSet<String>(PREFERENCE_KEYS);
        allRemovableKeys.addAll(PREFERENCE_KEYS);
        allRemovableKeys.remove(PREFERENCES_NAME);
        allRemovableKeys.remove(PREFERENCES_VERSION);
        removableKeys = allRemovableKeys.toArray(new String[0]);
    }

    public static JalvibexPreferences open(Context context) {
        // Opens the named, package-based file, not the default preferences file.
        JalvibexPreferences preferences = new JalvibexPreferences(context, getPreferencesName(context));

        // Migration runs before the name and version are rewritten. While it runs,
        // getPreferencesName, hasNameChanged and isVersionLegacy still see the values stored
        // before this call.
        PrefsMigrator.migratePreferences(context, preferences, true);

        // update preferences data
        preferences.setPreferencesName(getPreferencesName(context));
        // Writes 2 with Commit; isVersionLegacy treats 2 as current, so the two numbers must
        // change together.
        preferences.setPreferencesVersion(2);

        return preferences;
    }

    protected JalvibexPreferences(Context context, String name) {
        super(context, name);

        // Keeps the application context rather than the passed one, so a shorter-lived context is
        // not held by this object.
        appContext = context.getApplicationContext();
    }

    protected JalvibexPreferences(Context context) {
        super(context);

        appContext = context.getApplicationContext();
    }

    public static String getPreferencesName(Context context) {
        // For example, package "com.example.app" gives "com.example.app_jalvibex_preferences". The
        // result is never empty, because the suffix is always appended.
        return context.getPackageName() + SHARED_PREF_FILE_NAME_SUFFIX;
    }

    @Override
    protected void removeAll() {
        // Removes only removableKeys. The advertising and volatile ids, the reporter email and the
        // name and version stamps stay.
        remove(removableKeys);
    }

    /** Returns the timestamp of the last feedback request. */
    public long getFeedbackLastRequestTimestamp() {
        // Returns 0 when no request was ever stored.
        return getLong(sFeedbackLastRequestTimestampKey);
    }

    /** Updates the timestamp of the last feedback request. */
    public void setFeedbackLastRequestTimestamp(long feedbackLastRequestTimestamp) {
        // Committed synchronously through putLong, whatever the thread.
        putLong(sFeedbackLastRequestTimestampKey, feedbackLastRequestTimestamp);
    }

    public int getSpecialSessionErrorCode() {
        // Returns 0 when never set.
        return getInt(JALVIBEX_SPECIAL_SESSION_ERROR_CODE);
    }

    public void setSpecialSessionErrorCode(int errorCode) {
        // Written with Apply, so the disk write may still be pending when the call returns,
        // although later reads see the new value.
        putInt(JALVIBEX_SPECIAL_SESSION_ERROR_CODE, errorCode, SaveType.Apply);
    }

    public void setRestartOnLaunch(boolean restartOnLaunch) {
        // Uses the default Commit type, which save turns into apply when called on the main
        // thread.
        putBoolean(JALVIBEX_RESTART_ON_LAUNCH, restartOnLaunch);
    }

    public boolean isRestartOnLaunch() {
        // Returns false when never stored.
        return getBoolean(JALVIBEX_RESTART_ON_LAUNCH, false);
    }

    public void setStopMethodCalled(boolean stopMethodCalled) {
        putBoolean(JALVIBEX_STOP_METHOD_CALLED, stopMethodCalled);
    }

    public boolean isStopMethodCalled() {
        return getBoolean(JALVIBEX_STOP_METHOD_CALLED, false);
    }

    public void setInternalLogFileMap(Map<String, Integer> internalLogFileMap) {
        // A null map removes the entry. A map that fails to convert is logged, and the earlier
        // stored value stays unchanged.
        if (internalLogFileMap == null) {
            remove(JALVIBEX_INTERNAL_LOG_FILE_MAP);
        }
        else {
            try {
                JSONObject jsonObject = JsonUtils.toJsonObject(internalLogFileMap);
                putString(JALVIBEX_INTERNAL_LOG_FILE_MAP, jsonObject.toString());
            } catch (JSONException e) {
                AppLogger.logError(logTag, "Failed to convert map to json. ", e);
            }
        }
    }

    public Map<String, Integer> getInternalLogFileMap() {
        String jsonValue = getString(JALVIBEX_INTERNAL_LOG_FILE_MAP);
        // Returns null for an absent key or for text that is not a JSON object.
        if (jsonValue == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonValue);
            return JsonUtils.toMap(jsonObject);
        } catch (JSONException e) {
            AppLogger.logError(logTag, "Failed to convert json to map: " + jsonValue, e);
            return null;
        }
    }

    // region LAST_VERSION

    public void setLastVersion(String version) {
        putString(LAST_VERSION, version);
    }

    public String getLastVersion() {
        // Returns null when no version was stored.
        return getString(LAST_VERSION);
    }

    // endregion

    // region FEEDBACK_NO_MESSAGES

    public void setFeedbackNoMessages(boolean feedbackNoMessages) {
        putBoolean(FEEDBACK_NO_MESSAGES, feedbackNoMessages);
    }

    public boolean isFeedbackNoMessages() {
        // Returns false when never stored.
        return getBoolean(FEEDBACK_NO_MESSAGES, false);
    }

    // endregion

    // region JALVIBEX_KILL_SDK_LIST

    public void setKillSdkList(List<String> killSdkAppList) {
        // A null list removes the key; otherwise the list is stored as JSON array text and read
        // back by getKillSdkList.
        putStringList(JALVIBEX_KILL_SDK_LIST, killSdkAppList);
    }

    public List<String> getKillSdkList() {
        return getStringList(JALVIBEX_KILL_SDK_LIST);
    }

    // endregion

    // region JALVIBEX_LAST_APP_TOKEN_KEY

    public void setLastAppToken(String value) {
        putString(JALVIBEX_LAST_APP_TOKEN_KEY, value);
    }

    public String getLastAppToken() {
        // Returns null when no token was stored.
        return getString(JALVIBEX_LAST_APP_TOKEN_KEY);
    }

    // endregion

    // region FEEDBACK_GREETING

    public void setFeedbackGreeting(String value) {
        putString(FEEDBACK_GREETING, value);
    }

    public String getFeedbackGreeting() {
        // Returns null when no greeting was stored.
        return getString(FEEDBACK_GREETING);
    }

    // endregion

    // region FEEDBACK_MESSAGE_IDS_TO_MARK_READ

    public void setFeedbackMessageIdsToMarkRead(ArrayList<String> feedbackMessageIdsToMarkRead) {
        putStringList(FEEDBACK_MESSAGE_IDS_TO_MARK_READ, feedbackMessageIdsToMarkRead);
    }

    public ArrayList<String> getFeedbackMessageIdsToMarkRead() {
        // Returns null, not an empty list, when the ids are absent or unparseable.
        return getStringList(FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
    }

    // endregion

    // region IS_EMAIL_FOR_FEEDBACK_REQUESTED

    public void setEmailForFeedbackRequested(boolean value) {
        // Written with Apply, unlike the booleans that use the default Commit type.
        putBoolean(IS_EMAIL_FOR_FEEDBACK_REQUESTED, value, SaveType.Apply);
    }

    public boolean isEmailForFeedbackRequested() {
        return getBoolean(IS_EMAIL_FOR_FEEDBACK_REQUESTED, false);
    }

    // endregion

    // region LAST_CRASH_SIGNATURE_BLACK_LIST

    public void setCrashSignatureBlackList(SignatureBlacklist blackList) {
        // A null blacklist removes the stored entry.
        putJsonConvertible(LAST_CRASH_SIGNATURE_BLACK_LIST, blackList);
    }

    public SignatureBlacklist getCrashSignatureBlackList() {
        String jsonValue = getString(LAST_CRASH_SIGNATURE_BLACK_LIST);
        // The raw text, null when absent, is handed to fromJson unchanged.
        return SignatureBlacklist.fromJson(jsonValue);
    }

    // endregion

    // region TOUCH_COUNTER_KEY

    public int getTouchCounter() {
        // Returns 0 when absent. setTouchCounter writes with Apply, so a read right after a write
        // sees the new value in memory while the disk write may lag.
        return getInt(TOUCH_COUNTER_KEY);
    }

    public void setTouchCounter(int touchCounter) {
        putInt(TOUCH_COUNTER_KEY, touchCounter, SaveType.Apply);
    }

    // endregion

    // region SCREENSHOT_ORIENTATION_KEY

    public int getScreenshotOrientation() {
        // Returns 0 when never stored; the setter uses Apply.
        return getInt(SCREENSHOT_ORIENTATION_KEY);
    }

    public void setScreenshotOrientation(int orientation) {
        putInt(SCREENSHOT_ORIENTATION_KEY, orientation, SaveType.Apply);
    }

    // endregion

    // region HAVE_SCREENSHOT_KEY

    public boolean isHaveScreenshot() {
        // Returns false when never stored; the setter uses Apply.
        return getBoolean(HAVE_SCREENSHOT_KEY, false);
    }

    public void setHaveScreenshot(boolean haveScreenshot) {
        putBoolean(HAVE_SCREENSHOT_KEY, haveScreenshot, SaveType.Apply);
    }

    // endregion

    // region SCREENSHOT_INDEPENDENT_KEY

    public boolean isScreenshotIndependent() {
        // Returns false when never stored.
        return getBoolean(SCREENSHOT_INDEPENDENT_KEY, false);
    }

    public void setScreenshotIndependent(boolean screenshotIndependent) {
        putBoolean(SCREENSHOT_INDEPENDENT_KEY, screenshotIndependent, SaveType.Apply);
    }

    // endregion

    // region DEVICE_IDENTITY_KEY

    public DeviceIdentity getDeviceIdentity() {
        String jsonValue = getString(DEVICE_IDENTITY_KEY);
        // The raw text, null when absent, is passed to fromJsonString unchanged.
        return DeviceIdentity.fromJsonString(jsonValue);
    }

    public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
        // A null identity removes the key; otherwise the identity is stored as the text of its
        // JSON object.
        putJsonConvertible(DEVICE_IDENTITY_KEY, deviceIdentity);
    }

    // endregion

    // region DEVICE_ID_KEY

    public String getDeviceId() {
        return getString(DEVICE_ID_KEY);
    }

    public String getAdvertisingId() {
        // Returns null when never stored; this key survives clean().
        return getString(ADVERTISING_ID_KEY);
    }

    public String getVolatileId() {
        return getString(VOLATILE_ID_KEY);
    }

    public void setDeviceId(String deviceId) {
        putString(DEVICE_ID_KEY, deviceId);
    }

    public void setAdvertisingId(String advertisingId) {
        putString(ADVERTISING_ID_KEY, advertisingId);
    }

    public void setVolatileId(String volatileId) {
        putString(VOLATILE_ID_KEY, volatileId);
    }

    /**
     * The three UUID forms store the text form; null removes the id.
     */
    public void setDeviceId(UUID deviceId) {
        // For example, a UUID is stored as its 36-character hyphenated text, which getDeviceId
        // then returns as a String.
        setDeviceId(deviceId != null ? deviceId.toString() : null);
    }

    public void setAdvertisingId(UUID advertisingId) {
        setAdvertisingId(advertisingId != null ? advertisingId.toString() : null);
    }

    public void setVolatileId(UUID volatileId) {
        setVolatileId(volatileId != null ? volatileId.toString() : null);
    }

    // endregion

    // region Reporter email

    public void setReporterEmail(String reporterEmail) {
        // The key name comes from a string resource resolved on each call; the value is written
        // with Apply.
        putString(appContext.getString(R.string.jalvibex_reporter_email_key), reporterEmail, SaveType.Apply);
    }

    public String getReporterEmail() {
        // Reads under the same resource-resolved key, so both methods follow any change to that
        // resource.
        return getString(appContext.getString(R.string.jalvibex_reporter_email_key));
    }

    // endregion

    // region JALVIBEX_IS_SEND_BUNDLE_DIALOG_SHOWN_KEY

    public void setSendBundleDialogShown(boolean shown) {
        putBoolean(JALVIBEX_IS_SEND_BUNDLE_DIALOG_SHOWN_KEY, shown);
    }

    public boolean isSendBundleDialogShown(boolean defaultValue) {
        // The caller supplies the value returned when the flag was never stored.
        return getBoolean(JALVIBEX_IS_SEND_BUNDLE_DIALOG_SHOWN_KEY, defaultValue);
    }

    // endregion

    // region JALVIBEX_SINCE_ENTER_BACKGROUND_KEY

    public void setGoToBackgroundTimestamp(long backgroundTime) {
        // Committed synchronously through putLong.
        putLong(JALVIBEX_SINCE_ENTER_BACKGROUND_KEY, backgroundTime);
    }

    public void clearGoToBackgroundTimestamp() {
        // The removal commits synchronously.
        remove(JALVIBEX_SINCE_ENTER_BACKGROUND_KEY);
    }

    public Long getGoToBackgroundTimestamp() {
        // Returns null before any set or after clearGoToBackgroundTimestamp, so callers can tell
        // "no timestamp" from a stored 0.
        return getNullableLong(JALVIBEX_SINCE_ENTER_BACKGROUND_KEY);
    }

    // endregion

    // region JALVIBEX_GENERATIONS_TO_SEND_KEY

    public void setGenerationsToSend(ArrayList<GenerationInfo> generations) {
        // A null list removes the key; otherwise the list is stored as one JSON array text with
        // Commit.
        putJsonConvertibles(JALVIBEX_GENERATIONS_TO_SEND_KEY, generations);
    }

    public ArrayList<GenerationInfo> getGenerationsToSend() {
        // Items are rebuilt through the creator that GenerationInfo supplies.
        return getJsonConvertibles(JALVIBEX_GENERATIONS_TO_SEND_KEY, GenerationInfo.FROM_JSON_CREATOR);
    }

    // endregion

    // region FEEDBACK_INITIAL_MESSAGES

    public void setFeedbackInitialMessages(ArrayList<InitialMessage> previousInitialMessages) {
        // A null list removes the key; otherwise the messages are stored as one JSON array text.
        putJsonConvertibles(FEEDBACK_INITIAL_MESSAGES, previousInitialMessages);
    }

    public ArrayList<InitialMessage> getFeedbackInitialMessages() {
        return getJsonConvertibles(FEEDBACK_INITIAL_MESSAGES, InitialMessage.FROM_JSON_CREATOR);
    }

    // endregion

    // region JALVIBEX_CURRENT_GENERATION_KEY

    public void setCurrentGeneration(int currentGeneration) {
        // Requests Commit, but from the main thread save still applies the write asynchronously
        // unless commit is forced.
        putInt(JALVIBEX_CURRENT_GENERATION_KEY, currentGeneration, SaveType.Commit);
    }

    public int getCurrentGeneration() {
        // Returns 0 when never stored.
        return getInt(JALVIBEX_CURRENT_GENERATION_KEY);
    }

    // endregion

    // region JALVIBEX_SESSION_KEY

    public void setSession(CreateSessionResponse data) {
        // A null session removes the stored entry.
        putJsonConvertible(JALVIBEX_SESSION_KEY, data);
    }

    public CreateSessionResponse getSession() {
        String jsonValue = getString(JALVIBEX_SESSION_KEY);
        // The raw text, null when absent, is passed to fromJsonString unchanged.
        return CreateSessionResponse.fromJsonString(jsonValue);
    }

    // endregion

    // region JALVIBEX_CURRENT_VIDEO_INFO_KEY

    public void setCurrentVideoInfo(CompositeVideoInfo currentVideoInfo) {
        // A null video info removes the stored entry.
        putJsonConvertible(JALVIBEX_CURRENT_VIDEO_INFO_KEY, currentVideoInfo);
    }

    public CompositeVideoInfo getCurrentVideoInfo() {
        String jsonValue = getString(JALVIBEX_CURRENT_VIDEO_INFO_KEY);
        return CompositeVideoInfo.fromJsonString(jsonValue);
    }

    // endregion

    // region USER_ATTRIBUTES_KEY

    public void setUserAttributes(JSONObject jsonAttributes) {
        if (jsonAttributes == null) {
            remove(USER_ATTRIBUTES_KEY);
        }
        else {
            // Stored as text; getUserAttributes parses it back into a new JSONObject on each read.
            putString(USER_ATTRIBUTES_KEY, JsonUtils.toJsonString(jsonAttributes));
        }
    }

    public JSONObject getUserAttributes() {
        String jsonAttributes = getString(USER_ATTRIBUTES_KEY);
        // Returns null for absent or empty text. Text that does not parse also gives null, and
        // nothing is logged.
        if (StringUtils.isNullOrEmpty(jsonAttributes)) {
            return null;
        }

        try {
            return new JSONObject(jsonAttributes);
        }
        catch (Exception e) {
        }

        return null;
    }

    public void clearUserAttributes() {
        // Same effect as setUserAttributes(null): the key is removed with a commit.
        remove(USER_ATTRIBUTES_KEY);
    }

    // endregion

    // region JALVIBEX_APP_CRASH_OBSERVED_KEY

    public boolean isApplicationCrashObserved() {
        // Returns false when never stored.
        return getBoolean(JALVIBEX_IS_APPLICATION_CRASH_OBSERVED, false);
    }

    public void setApplicationCrashObserved(boolean crashObserved) {
        putBoolean(JALVIBEX_IS_APPLICATION_CRASH_OBSERVED, crashObserved);
    }

    // endregion

    // region JALVIBEX_APP_LAUNCH_CRASH_OCCURRED_KEY

    public boolean isAppLaunchCrashObserved() {
        return getBoolean(JALVIBEX_APP_LAUNCH_CRASH_OCCURRED, false);
    }

    public void setAppLaunchCrashObserved(boolean crashObserved) {
        putBoolean(JALVIBEX_APP_LAUNCH_CRASH_OCCURRED, crashObserved);
    }

    // endregion

    // region JALVIBEX_IS_SCREEN_CAPTURE_PERMISSION_GRANTED_KEY

    public boolean isScreenCapturePermissionGranted() {
        // Defaults to true, so a permission never recorded reads as granted.
        return getBoolean(JALVIBEX_IS_SCREEN_CAPTURE_PERMISSION_GRANTED, true);
    }

    public void setScreenCapturePermissionGranted(boolean granted) {
        putBoolean(JALVIBEX_IS_SCREEN_CAPTURE_PERMISSION_GRANTED, granted);
    }

    // endregion

    // region PREFERENCES_NAME

    public String getPreferencesName() {
        String preferencesName = getString(PREFERENCES_NAME);
        if (preferencesName == null) {
            // An absent name reads as EMPTY_NAME, so a file never stamped by open gives EMPTY_NAME
            // here.
            preferencesName = EMPTY_NAME;
        }
        return preferencesName;
    }

    public void setPreferencesName(String preferencesName) {
        putString(PREFERENCES_NAME, preferencesName, SaveType.Commit);
    }

    // endregion

    // region PREFERENCES_VERSION

    public int getPreferencesVersion() {
        // Returns 0 when never stored, which isVersionLegacy treats as not legacy.
        return getInt(PREFERENCES_VERSION);
    }

    public void setPreferencesVersion(int preferencesVersion) {
        putInt(PREFERENCES_VERSION, preferencesVersion, SaveType.Commit);
    }

    // endregion

    // region Convenience methods

    public boolean hasNameChanged() {
        // True whenever the stored name differs from the package-based name, including when no
        // name was stored yet. For example, with package com.example.app and no stored name,
        // EMPTY_NAME is compared with com.example.app_jalvibex_preferences and the result is true.
        return !getPreferencesName().equals(getPreferencesName(appContext));
    }

    public boolean isVersionLegacy() {
        // For example, a stored 1 gives true, an absent value gives 0 and false, and the value 2
        // that open writes gives false.
        int currentVersion = getPreferencesVersion();
        // 0 means the version was never stored, 2 is the current version
        return currentVersion != 0
            && currentVersion != 2;
    }

    public boolean isPreferencesNameEmpty() {
        // True when the name was never stored or was stored as EMPTY_NAME.
        return EMPTY_NAME.equals(getPreferencesName());
    }

    // endregion

    // region Cold start

    public long getColdStartBeginTimestamp() {
        // Returns 0 when never stored; both cold start timestamps are committed synchronously
        // through putLong.
        return getLong(COLD_START_BEGIN_TIMESTAMP);
    }

    public void setColdStartBeginTimestamp(long value) {
        putLong(COLD_START_BEGIN_TIMESTAMP, value);
    }

    public long getColdStartEndTimestamp() {
        return getLong(COLD_START_END_TIMESTAMP);
    }

    public void setColdStartEndTimestamp(long value) {
        putLong(COLD_START_END_TIMESTAMP, value);
    }

    public void setColdStartGeneration(int value) {
        // Requests Commit, subject to the main-thread rule in save.
        putInt(COLD_START_GENERATION, value, SaveType.Commit);
    }

    public int getColdStartGeneration() {
        // Returns 0 when never stored.
        return getInt(COLD_START_GENERATION);
    }

    // endregion

    // region Overrides

    @Override
    protected Map<String, ?> getAll() {
        // super.getAll returns every key in the file. Only entries whose key is in PREFERENCE_KEYS
        // are kept, so the advertising id, the volatile id, the reporter email and any other keys
        // are dropped.
        Map<String, ?> all = super.getAll();
        // The initial capacity is the smaller of the two sizes, which bounds the number of entries
        // kept.
        Map<String, Object> result = new HashMap<>(Math.min(PREFERENCE_KEYS.size(), all.size()));

        for(Map.Entry<String, ?> prefToRead : all.entrySet()) {
            if(PREFERENCE_KEYS.contains(prefToRead.getKey())) {
                result.put(prefToRead.getKey(), prefToRead.getValue());
            }
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        // Scans the unfiltered key set and returns false at the first listed key found, so the
        // result matches whether the filtered getAll is empty.
        Set existingKeys = super.getAll().keySet();

        for (String knownKey : PREFERENCE_KEYS) {
            if (existingKeys.contains(knownKey)) {
                return false;
            }
        }

        return true;
    }

    // endregion
}
