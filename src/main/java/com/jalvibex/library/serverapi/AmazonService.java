/*
 * Uploads a bundle file in one blocking HTTP PUT through a client the caller supplies. The
 * thread's network traffic is tagged for the duration of the call, and the raw Response is
 * returned for the caller to check and close.
 */
package com.jalvibex.library.serverapi;

import android.net.TrafficStats;

import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AmazonService {
    private static final int TRAFFIC_STATS_JALVIBEX_AMAZON_UPLOAD_TAG = 0xF003;

    public Response uploadBundle(OkHttpClient httpClient, String url, File bundleFile,
                          String mediaType, String bundleMd5) throws IOException {
        TrafficStats.setThreadStatsTag(TRAFFIC_STATS_JALVIBEX_AMAZON_UPLOAD_TAG);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .header("Content-Length", String.valueOf(bundleFile.length()));

        // A null or empty hash leaves out the Content-MD5 header entirely.
        if(!StringUtils.isNullOrEmpty(bundleMd5))
            requestBuilder = requestBuilder.header("Content-MD5", bundleMd5);

        Request request = requestBuilder.put(RequestBody.create(MediaType.parse(mediaType), bundleFile))
                .build();

        // execute blocks until the server responds, so this must run off the Android main thread.
        Response response = httpClient.newCall(request).execute();

        TrafficStats.clearThreadStatsTag();
        return response;
    }
}
