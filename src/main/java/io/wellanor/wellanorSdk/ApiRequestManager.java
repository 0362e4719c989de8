/*
 * Creates the Retrofit interface for the WellaNor API and signs HS256 JWTs for it. Every request
 * from a client built here carries a JSON Accept header and the app id and key headers, plus a
 * bearer Authorization header when token was non-null at build time. Tokens are signed with the
 * configuration's app secret and name the current user as subject when one is set.
 */
package io.wellanor.wellanorSdk;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Builds the API on the configured server, sending the session token; with loggingEnabled
 * (debug logging enabled for the "WellaNorApi" tag) createLoggingApi() adds request logging.
 */
final class ApiRequestManager {

    private static final String TAG = "WellaNorApi";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One hour, added to the issue time to give the expiry.
     */
    private static final long JWT_LIFETIME_SECONDS = 3600L;

    /**
     * Read only when a client is built, so a new value takes effect only after createApi or
     * createLoggingApi is called again.
     */
    String token;
    WellaNorApi api;
    final WellaNorConfiguration configuration;
    final boolean loggingEnabled;

    ApiRequestManager(WellaNorConfiguration configuration) {
        this.configuration = configuration;
        loggingEnabled = Log.isLoggable(TAG, Log.DEBUG);
        // token is still null at this point, so the first api sends no Authorization header.
        api = loggingEnabled ? createLoggingApi() : createApi();
    }

    WellaNorApi createApi() {
        return build(newClient());
    }

    WellaNorApi createLoggingApi() {
        OkHttpClient client = newClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                // Logs the request line and status after the response arrives, for example "GET u
                // -> 200", without reading the body.
                Log.d(TAG, request.method() + " " + request.urlString() + " -> " + response.code());
                return response;
            }
        });
        return build(client);
    }

    String createJwt() {
        // JWT time claims are in whole seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", configuration.appId);
        WellaNorUser user = WellaNorClient.getInstance().getCurrentUser();
        // With no current user, the token carries no "sub" claim.
        if (user != null) {
            payload.addProperty("sub", user.id);
        }
        payload.addProperty("iat", now);
        // For now = 1000, iat is 1000 and exp is 4600.
        payload.addProperty("exp", now + JWT_LIFETIME_SECONDS);

        // The signature covers exactly the string "header.payload", both parts base64url-encoded
        // JSON.
        String signingInput = base64Url(header.toString().getBytes(UTF_8)) + "." + base64Url(payload.toString().getBytes(UTF_8));
        return signingInput + "." + base64Url(SignatureUtil.hmacSha256(configuration.appSecret, signingInput));
    }

    String getSocketId() {
        // Reads the socket id from the message pusher's connection each time it is called.
        return WellaNorClient.getInstance().getMessagePusher().connection.getSocketId();
    }

    private OkHttpClient newClient() {
        // The local copy fixes the token for the life of this client.
        final String token = this.token;
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header replaces any existing value with the same name instead of adding a second
                // one.
                Request.Builder builder = chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .header("X-App-Id", configuration.appId)
                        .header("X-App-Key", configuration.appKey);
                if (token != null) {
                    builder.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(builder.build());
            }
        });
        return client;
    }

    private WellaNorApi build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WellaNorApi.class);
    }

    private HttpUrl baseUrl() {
        String serverUrl = configuration.getServerUrl();
        // Retrofit needs a base URL ending in "/" so that relative endpoint paths resolve under
        // it.
        HttpUrl url = HttpUrl.parse(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/");
        if (!TextUtils.isEmpty(configuration.subdomain)) {
            // A host H with subdomain S becomes S.H; an empty or null subdomain leaves the host
            // unchanged.
            url = url.newBuilder().host(configuration.subdomain + "." + url.host()).build();
        }
        return url;
    }

    private static String base64Url(byte[] bytes) {
        // URL_SAFE uses '-' and '_', NO_PADDING drops '=', and NO_WRAP omits line breaks, which is
        // the encoding JWT segments need.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
