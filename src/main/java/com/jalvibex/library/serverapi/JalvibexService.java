/*
 * Retrofit declaration of the report server calls: opening a session, starting an issue, and
 * reading, sending and marking feedback chat messages. Each method returns a Call that has not run
 * yet, which the caller executes or enqueues.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The report server's API, relative to the base URL (the "endpoint" launch option). Bodies are
 * written and read by JsonConverterFactory. The bundle itself is not uploaded here but with a PUT
 * to the endpoint that createIssueStep1 returns (AmazonService).
 */
public interface JalvibexService {

    /**
     * Opens a session; the server's Config settings come back with the created session.
     */
    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST("issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);

    /**
     * Messages received before till (a DateUtils timestamp; null for the newest), at most limit of
     * them.
     */
    @GET("feedback/messages")
    Call<GetMessagesResponse> getMessages(@Query("access_token") String accessToken, @Query("till") String till,
                                          @Query("limit") Integer limit);

    /**
     * The access token goes in the query string, not a header, in all three feedback calls;
     * Retrofit leaves out a query parameter whose value is null, as with till or limit.
     */
    @POST("feedback/messages")
    Call<AddMessageResponse> addMessage(@Query("access_token") String accessToken, @Body AddMessageRequest request);

    /**
     * Answers with an EmptyResponse, so callers only check for success.
     */
    @POST("feedback/messages/read")
    Call<EmptyResponse> markMessagesAsRead(@Query("access_token") String accessToken,
                                           @Body MarkMessageAsReadRequest request);
}
