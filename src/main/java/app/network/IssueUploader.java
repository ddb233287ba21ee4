/*
 * Turns a captured report into a server issue. prepareIssueRequest trims the recorded video for
 * the report, builds a CreateIssueRequest from the send info, has ReportBundler write the zipped
 * bundle, stamps the bundle's MD5 and the final labels on the request, saves the request in the
 * resource store and deletes the generation's video fragments. createIssue sends a prepared
 * request with the bundle size, setAuthTokens overwrites its tokens, and uploadBundle sends the
 * zip file through AmazonService. Every method is static, and there are no fields beyond the log
 * tag.
 */
package app.network;

import android.net.TrafficStats;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.util.StringUtils;

import app.support.AppLogger;
import util.DateUtils;
import video.VideoMerger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class IssueUploader {

    private static final String TAG = "e";

    /**
     * Sends the request synchronously and blocks the calling thread until the response arrives.
     * The traffic tag set first makes the socket traffic of this call count under that tag in
     * TrafficStats. The tag is cleared once the call returns.
     */
    public static Response<CreateIssueResponse> createIssue(CreateIssueRequest createIssueRequest, long bundle_size) throws IOException {
        TrafficStats.setThreadStatsTag(61442);

        Retrofit retrofit = SendBundleManager.getInstance().getRetrofit();
        JalvibexService jalvibexService = retrofit.create(JalvibexService.class);
        // This writes bundle_size into the caller's request object, so the request keeps the value
        // after the call.
        createIssueRequest.bundle_size = bundle_size;
        Call<CreateIssueResponse> call = jalvibexService.createIssueStep1(createIssueRequest);
        Response<CreateIssueResponse> response = call.execute();

        TrafficStats.clearThreadStatsTag();
        return response;
    }

    public static CreateIssueRequest prepareIssueRequest(String app_token, GenerationInfo generationInfo, SendBundleInfo sendBundleInfo,
                                                         VideoMerger videoMerger, ReportAttachmentsProvider attachmentsProvider)
      throws IOException {

        // A null trim result ends preparation before anything is bundled or saved, and the caller
        // receives null.
        VideoMerger.TrimmedResult trimResult = VideoMerger.prepareReport(sendBundleInfo, generationInfo, videoMerger);

        if (trimResult == null) {
            return null;
        }

        AppLogger.logInternal(TAG, StringUtils.formatWithDefaultLocale(
          "MovieInfo with start timestamp {0}; end timestamp {1}", trimResult.startTimestamp, trimResult.endTimestamp), true);

        CreateIssueRequest createIssueRequest = buildIssueRequest(app_token, trimResult, sendBundleInfo);

        // The bundle must be written before computeMd5, because the hash is read from the zip file
        // that writeBundle creates.
        ReportBundler.writeBundle(sendBundleInfo, trimResult, generationInfo.Generation, generationInfo.StorageType,
            createIssueRequest, attachmentsProvider);
        createIssueRequest.bundle_md5 = ReportBundler.computeMd5(generationInfo);

        // Labels are copied after writeBundle because filtering attachments there can replace
        // sendBundleInfo.Labels with an override list, and the request should carry the replaced
        // labels.
        createIssueRequest.labels = sendBundleInfo.Labels;

        JalvibexCore jalvibexCore = JalvibexCore.getInstance();
        ResourceStore resourceStore = jalvibexCore.getResourceStore();
        resourceStore.saveCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType, createIssueRequest);

        String fileExtension = jalvibexCore.getVideoConfig().getFileExtension();
        // The fragments are deleted only after writeBundle has finished, because writeBundle still
        // passes trimResult.fragmentPaths to every event export.
        resourceStore.removeAllVideoFragments(generationInfo.Generation, fileExtension);

        return createIssueRequest;
    }

    /**
     * Picks created_on in order: the trim end timestamp, then the crash timestamp for Crash
     * issues, then the current time. For example, a Bug report whose video end timestamp is 0 is
     * dated now. A Crash report with end timestamp 0 takes crashInfo.timestamp instead.
     */
    private static CreateIssueRequest buildIssueRequest(String app_token, VideoMerger.TrimmedResult trimResult, SendBundleInfo sendBundleInfo) {
        CreateIssueRequest createIssueRequest = sendBundleInfo.toCreateIssueRequest();

        createIssueRequest.app_token = app_token;

        long timestamp = trimResult.endTimestamp;
        if (timestamp == 0 && sendBundleInfo.Type == IssueType.Crash) {
            timestamp = sendBundleInfo.crashInfo.timestamp;
        }

        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }

        createIssueRequest.created_on = DateUtils.toTimestamp(timestamp);
        createIssueRequest.environment = sendBundleInfo.environment;

        return createIssueRequest;
    }

    /**
     * Overwrites the app_token that buildIssueRequest set earlier.
     */
    public static void setAuthTokens(CreateIssueRequest createIssueRequest, String access_token, String app_token) {
        createIssueRequest.access_token = access_token;
        createIssueRequest.app_token = app_token;
    }

    /**
     * Each call builds a new OkHttp client with 60-second connect, read and write timeouts. It
     * accepts modern TLS and cleartext connections, and the presigned URL is passed through to the
     * upload.
     */
    public static okhttp3.Response uploadBundle(String url, File bundle, String presignedUrl) throws IOException {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        AmazonService amazonService = new AmazonService();
        return amazonService.uploadBundle(okHttpClient, url, bundle, "", presignedUrl);
    }
}
