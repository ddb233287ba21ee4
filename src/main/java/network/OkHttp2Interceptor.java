/*
 * Wraps each OkHttp 2 call in a before event and a complete event sharing one random UUID. A
 * failed call is reported with its exception and then rethrown.
 */
package network;

import java.io.IOException;
import java.util.UUID;

public class OkHttp2Interceptor implements com.squareup.okhttp.Interceptor {
    @Override
    public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
        String networkEventId = UUID.randomUUID().toString();

        NetworkTracker.getInstance().postBeforeEvent(chain, networkEventId);

        com.squareup.okhttp.Response response = null;
        try {
            response = chain.proceed(chain.request());
        }
        catch (Exception e) {
            // The response is still null here, so the event carries only the exception.
            NetworkTracker.getInstance().postCompleteEvent(chain, response, networkEventId, e);
            throw e;
        }

        NetworkTracker.getInstance().postCompleteEvent(chain, response, networkEventId, null);

        return response;
    }
}
