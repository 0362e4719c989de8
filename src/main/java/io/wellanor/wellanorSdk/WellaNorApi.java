/*
 * Declares the service's REST endpoints for Retrofit, which generates the implementation; each
 * method returns a Call that performs the request when it is executed or enqueued. Path templates
 * are filled from @Path arguments, and lists page with page and per_page, except channel messages,
 * which page by a start_id cursor and a count. Map and model bodies go through the converter
 * configured on Retrofit, and the multipart methods send a map of named parts.
 */
package io.wellanor.wellanorSdk;

import com.squareup.okhttp.RequestBody;

import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The voice service's REST API, relative to the configured server URL.
 */
interface WellaNorApi {

    @GET("app")
    Call<WellaNorAppDetails> getAppDetails();

    /**
     * channel_id is substituted into the path template and URL-encoded by Retrofit.
     */
    @GET("channels/{channel_id}")
    Call<WellaNorChannel> getChannel(@Path("channel_id") String channelId);

    /**
     * page and per_page are primitive ints, so they are always sent; Retrofit only leaves out a
     * query parameter whose value is null.
     */
    @GET("users/me/channels")
    Call<List<WellaNorChannel>> getChannels(@Query("page") int page, @Query("per_page") int perPage);

    @GET("channels")
    Call<List<WellaNorChannel>> getPublicChannels(@Query("page") int page, @Query("per_page") int perPage);

    @GET("users/me/channels/invited")
    Call<List<WellaNorChannel>> getInvitedChannels(@Query("page") int page, @Query("per_page") int perPage);

    @GET("users/me/channels/requested")
    Call<List<WellaNorChannel>> getRequestedChannels(@Query("page") int page, @Query("per_page") int perPage);

    /**
     * The whole map becomes the request body through the configured converter, so its keys become
     * the body's field names.
     */
    @POST("channels")
    Call<WellaNorChannel> createChannel(@Body Map<String, Object> params);

    /**
     * Only a user id goes in the path; no request body is sent.
     */
    @POST("users/{user_id}/direct_channel")
    Call<WellaNorChannel> createDirectChannel(@Path("user_id") String userId);

    @PATCH("channels/{channel_id}")
    Call<WellaNorChannel> updateChannel(@Path("channel_id") String channelId, @Body Map<String, Object> params);

    @DELETE("channels/{channel_id}")
    Call<Void> deleteChannel(@Path("channel_id") String channelId);

    @POST("channels/{channel_id}/requests")
    Call<WellaNorChannelUser> requestToJoinChannel(@Path("channel_id") String channelId);

    /**
     * Both ids go into the path, so the request being accepted is identified by the user id within
     * the channel.
     */
    @POST("channels/{channel_id}/requests/{user_id}/accept")
    Call<WellaNorChannelUser> acceptChannelRequest(@Path("channel_id") String channelId, @Path("user_id") String userId);

    @GET("channels/{channel_id}/requests")
    Call<List<WellaNorChannelUser>> getChannelRequests(@Path("channel_id") String channelId, @Query("page") int page, @Query("per_page") int perPage);

    @GET("channels/{channel_id}/users")
    Call<List<WellaNorChannelUser>> getChannelUsers(@Path("channel_id") String channelId, @Query("page") int page, @Query("per_page") int perPage);

    @GET("channels/{channel_id}/invitations")
    Call<List<WellaNorChannelUser>> getChannelInvitations(@Path("channel_id") String channelId, @Query("page") int page, @Query("per_page") int perPage);

    /**
     * Pages by cursor rather than by page number; a null startId leaves start_id out of the URL,
     * because Retrofit skips null query values.
     */
    @GET("channels/{channel_id}/messages")
    Call<List<WellaNorMessage>> getChannelMessages(@Path("channel_id") String channelId, @Query("start_id") String startId, @Query("count") int count);

    @GET("channels/{channel_id}/attachments")
    Call<List<WellaNorAttachment>> getChannelAttachments(@Path("channel_id") String channelId, @Query("page") int page, @Query("per_page") int perPage);

    @POST("channels/{channel_id}/invitations/accept")
    Call<WellaNorChannel> acceptChannelInvitation(@Path("channel_id") String channelId);

    @POST("channels/{channel_id}/invitations")
    Call<List<WellaNorChannelUser>> inviteUsersToChannel(@Path("channel_id") String channelId, @Body Map<String, Object> params);

    @DELETE("channels/{channel_id}/users/{user_id}")
    Call<Void> removeChannelUser(@Path("channel_id") String channelId, @Path("user_id") String userId);

    @POST("channels/{channel_id}/subscription")
    Call<WellaNorChannel> subscribeToChannelEvents(@Path("channel_id") String channelId);

    @DELETE("channels/{channel_id}/subscription")
    Call<WellaNorChannel> unsubscribeFromChannelEvents(@Path("channel_id") String channelId);

    /**
     * The map of permission names to booleans is sent as the entire PUT body.
     */
    @PUT("channels/{channel_id}/users/{user_id}/permissions")
    Call<Void> modifyChannelUserPermissions(@Path("channel_id") String channelId, @Path("user_id") String userId, @Body Map<String, Boolean> permissions);

    /**
     * Each PartMap entry becomes one multipart part named by its key, and the RequestBody supplies
     * that part's content and media type.
     */
    @Multipart
    @POST("channels/{channel_id}/image")
    Call<WellaNorChannel> updateChannelImage(@Path("channel_id") String channelId, @PartMap Map<String, RequestBody> params);

    @GET("users/{user_id}")
    Call<WellaNorUser> getUser(@Path("user_id") String userId);

    /**
     * Retrofit URL-encodes query, so spaces and symbols in a search term are escaped.
     */
    @GET("users/search")
    Call<List<WellaNorUser>> searchUsers(@Query("query") String query, @Query("page") int page, @Query("per_page") int perPage);

    @GET("users")
    Call<List<WellaNorUser>> getUsers(@Query("page") int page, @Query("per_page") int perPage);

    @POST("users/login")
    Call<WellaNorLoginResponse> login(@Body Map<String, String> params);

    @GET("users/me")
    Call<WellaNorUser> getAuthenticatedUser();

    @POST("users/logout")
    Call<Void> logout();

    @POST("users")
    Call<Void> register(@Body Map<String, String> params);

    /**
     * FormUrlEncoded sends email as an email= form field rather than as a converted body.
     */
    @FormUrlEncoded
    @POST("users/password/reset")
    Call<Void> resetPassword(@Field("email") String email);

    @PATCH("users/{user_id}")
    Call<WellaNorUser> updateUser(@Path("user_id") String userId, @Body Map<String, Object> params);

    @DELETE("users/{user_id}/data")
    Call<Void> removeUserMeta(@Path("user_id") String userId, @Query("keys") List<String> keys);

    @Multipart
    @POST("users/{user_id}/avatar")
    Call<WellaNorUser> updateUserAvatar(@Path("user_id") String userId, @PartMap Map<String, RequestBody> params);

    /**
     * The token object is converted into the body, so the server receives its token field.
     */
    @PUT("users/me/notification_token")
    Call<Void> registerNotificationToken(@Body WellaNorNotificationToken token);

    @DELETE("users/me/notification_token")
    Call<Void> unregisterNotificationToken();

    @POST("channels/{channel_id}/messages")
    Call<WellaNorMessage> createMessageInChannel(@Path("channel_id") String channelId, @Body WellaNorMessage message);

    @Multipart
    @POST("channels/{channel_id}/attachments")
    Call<WellaNorMessage> createChannelAttachment(@Path("channel_id") String channelId, @PartMap Map<String, RequestBody> params);

    @PATCH("messages/{message_id}")
    Call<WellaNorMessage> updateMessage(@Path("message_id") String messageId, @Body Map<String, Object> data);

    @DELETE("messages/{message_id}/data")
    Call<Void> removeMessageMeta(@Path("message_id") String messageId, @Query("keys") List<String> keys);

    @DELETE("messages/{message_id}")
    Call<Void> deleteMessage(@Path("message_id") String messageId);

    /**
     * Each result is a channel-history entry holding an id and its messages; a null since is left
     * out of the URL.
     */
    @GET("users/me/messages")
    Call<List<WellaNorChannelHistory>> getMissedMessages(@Query("since") String since, @Query("page") int page, @Query("per_page") int perPage);

    @GET("messages/{message_id}")
    Call<WellaNorMessage> getMessage(@Path("message_id") String messageId);
}
