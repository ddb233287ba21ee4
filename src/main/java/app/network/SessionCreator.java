/*
 * Sends one blocking create-session request through the shared Retrofit instance held by
 * SendBundleManager. The request carries the app token, the given access token and the environment
 * reported by the core. Because execute is synchronous, callers run it off the main thread, as
 * CreateSessionTask does in doInBackground.
 */
package app.network;

import android.net.TrafficStats;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import java.io.IOException;

import retrofit2.Response;

public class SessionCreator {

    public static Response<CreateSessionResponse> createSession(String appToken, String accessToken) throws IOException {
        JalvibexCore core = JalvibexCore.getInstance();
        // Tags this thread's sockets for Android traffic accounting; the tag is cleared after the
        // response returns.
        TrafficStats.setThreadStatsTag(61441);
        CreateSessionRequest request = new CreateSessionRequest();
        request.app_token = appToken;
        request.access_token = accessToken;
        request.environment = core.getEnvironment(core.getContext());

        // execute blocks until the server answers. Non-2xx statuses come back as a Response, while
        // transport failures throw IOException to the caller.
        Response<CreateSessionResponse> result = SendBundleManager.getInstance()
                .getRetrofit()
                .create(JalvibexService.class)
                .createSession(request)
                .execute();

        TrafficStats.clearThreadStatsTag();
        return result;
    }
}
