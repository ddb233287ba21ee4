/*
 * Background task that makes sure a session exists. It keeps the stored access token unless the
 * token is empty or forceCreate is set. In that case it requests a new session through
 * SessionCreator and stores the response. A failed response becomes a JalvibexException built by
 * buildFailureResult, which may also store an error session, record an unsupported-version code or
 * kill the SDK. Every outcome, including OutOfMemoryError, is returned inside AsyncTaskResult, and
 * onPostExecute logs errors on the main thread.
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.StringUtils;

import retrofit2.Response;

import app.support.AppLogger;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String TAG = CreateSessionTask.class.getSimpleName();

    private final String appToken;
    private final boolean forceCreate;

    public CreateSessionTask(String appToken, boolean forceCreate) {
        this.appToken = appToken;
        this.forceCreate = forceCreate;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        try {
            JalvibexCore core = JalvibexCore.getInstance();
            CreateSessionResponse sessionResponse = core.getPreferences().getSession();
            // A missing session or missing result gives an empty token, which forces a new session
            // below.
            String accessToken = sessionResponse != null && sessionResponse.result != null ? sessionResponse.result.access_token : "";

            if (StringUtils.isNullOrEmpty(accessToken) || forceCreate) {
                // The current token is sent even when forceCreate asks for a new session.
                Response<CreateSessionResponse> newSessionResponse = SessionCreator.createSession(appToken, accessToken);
                // Any of three things counts as failure: a non-2xx status, ok being false, or an
                // error object in the body. A null body on a 2xx status throws here and ends up in
                // the catch below as the returned error.
                if (!newSessionResponse.isSuccessful() || !newSessionResponse.body().ok || newSessionResponse.body().error != null) {
                    JalvibexException result = buildFailureResult(newSessionResponse);
                    return new AsyncTaskResult<>(result);
                }

                // Only a full success overwrites the stored session; on failure,
                // buildFailureResult may store an error session instead.
                core.getPreferences().setSession(newSessionResponse.body());
            }

        } catch (Exception|OutOfMemoryError e) {

            // The throwable itself becomes the task result, so the caller sees it through hasError
            // rather than as a crash on the worker thread.
            return new AsyncTaskResult<>(e);
        }

        // Reached both when a new session was stored and when an existing token was kept.
        return new AsyncTaskResult<>(true);
    }

    private JalvibexException buildFailureResult(Response<CreateSessionResponse> sessionResponse) {
        JalvibexCore core = JalvibexCore.getInstance();

        // When a body exists, its error object supplies the text; otherwise the status is used,
        // for example "HTTP503".
        String errorMessage = sessionResponse.body() != null ? sessionResponse.body().error.toString() : "HTTP" + sessionResponse.code();
        JalvibexException result = new JalvibexException("CreateSessionTask failed with error: " + errorMessage);

        // A 429 or 503 status is treated as server overload. A synthetic error with code 99013 is
        // stored as the session, the same code and stored-error handling used when the server
        // itself returns 99013 below.
        if (sessionResponse.code() == 429 || sessionResponse.code() == 503) {
            com.jalvibex.library.serverapi.data.Error error = new com.jalvibex.library.serverapi.data.Error();
            error.message = "HTTP " + (sessionResponse.code() == 429 ? "429 Too Many Requests" : "503 Service Unavailable");
            error.code = 99013;
            core.getPreferences().setSession(new CreateSessionResponse().withError(error));
            result.setReason(JalvibexException.ErrorReason.ServerTooBusy);

        } else if (sessionResponse.body() != null && sessionResponse.body().error != null) {
            // The switch only logs or acts. It kills the SDK for 11004, 14019 and 99099, and
            // records the version error for 99098. The reason and the stored session are set after
            // the switch.
            switch (sessionResponse.body().error.code) {
                case 99013:
                    AppLogger.logInfo(TAG, "Server too busy");
                    break;

                case 11004:
                    AppLogger.logInternal(TAG, "Got APPLICATION_TYPE_MISMATCH_CODE for the app token " + appToken, true);
                    Log.w(JalvibexInternal.LOG_TAG, StringUtils.formatWithDefaultLocale("It seems that application token {0} belongs to an application of another type (iOS or Web)", appToken));
                    core.killSdk();
                    break;

                case 99098:
                    handleUnsupportedVersion();
                    break;

                case 14019:
                    AppLogger.logInternal(TAG, "Invalid app token, kill SDK.", true);
                    core.killSdk();
                    break;

                case 99099:
                    AppLogger.logInfo(TAG, "Server asked to kill SDK");
                    core.killSdk();
                    break;
            }

            int errorCode = sessionResponse.body().error.code;
            if (errorCode == 99013) {
                result.setReason(JalvibexException.ErrorReason.ServerTooBusy);
                core.getPreferences().setSession(new CreateSessionResponse().withError(sessionResponse.body().error));
            }

            // Unsupported version (99098) is grouped with the token errors, so it also marks the
            // stored session invalid. 99099 kills the SDK but leaves the exception without a
            // reason.
            if (errorCode == 14019 || errorCode == 99098 || errorCode == 11004) {
                result.setReason(JalvibexException.ErrorReason.InvalidAppToken);
                core.getPreferences().setSession(new CreateSessionResponse().withIsInvalid(true));
            }
        }

        return result;
    }

    /**
     * Static and public so other code can record the unsupported-version state. It logs
     * internally, writes a logcat warning that names the SDK version, and stores 99098 as the
     * special session error code.
     */
    public static void handleUnsupportedVersion() {
        final JalvibexCore core = JalvibexCore.getInstance();
        final String sdkVersion = core.getSdkVersion();
        AppLogger.logInternal(TAG, "Got UNSUPPORTED_SDK_TOKEN_CODE for the version " + sdkVersion, true);
        Log.w(JalvibexInternal.LOG_TAG, StringUtils.formatWithDefaultLocale("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", sdkVersion));
        core.getPreferences().setSpecialSessionErrorCode(99098);
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Boolean> asyncTaskResult) {
        super.onPostExecute(asyncTaskResult);
        if (asyncTaskResult.hasError()) {
            // Failures whose reason is a missing network are not logged; every other error is
            // logged together with its throwable.
            if (JalvibexException.ErrorReason.fromThrowable(asyncTaskResult.getError()) != JalvibexException.ErrorReason.NetworkUnavailable) {
                AppLogger.logError(TAG, "CreateSessionTask failed", asyncTaskResult.getError());
            }
        }
    }
}
