/*
 * Plain stand-in for the SDK's native engine libvoicelayersdk, which can't be had here.
 * It implements the native methods of io.wellanor.wellanorSdk.WellaNorClient:
 * - the recorder: the microphone stand-in produces silence (8 kHz, 16-bit mono PCM) at the real rate for as
 *   long as a recording runs; the signed upload opens as the recording starts, sends the audio while it is
 *   recorded and ends with it. A failed upload keeps its audio for a retry.
 * - the player: plays a message's audio for its length, from what the pre-stream receiver brought for it, else
 *   downloaded from the voice service; it holds audio focus on the stream type set (no sound is made);
 * - the pre-stream receiver: a connection to the voice service's /prestream endpoint (see stubs/server
 *   VoicePreStream): chunked HTTP both ways, frames of one type byte, a big-endian length and the payload;
 * - QUIC: always unavailable.
 * Every callback runs on the Java thread that called in, through the class that thread passed in.
 */
#include <jni.h>
#include <ctype.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define CLIENT_CLASS "io/wellanor/wellanorSdk/WellaNorClient"

#define RECORDER_STARTED 1
#define RECORDER_FINISHED 2
#define RECORDER_BUSY 3

#define UPLOAD_STARTED 1
#define UPLOAD_CONNECTED 2
#define UPLOAD_FINISHED 3
#define UPLOAD_NO_RESPONSE 600
#define UPLOAD_CANCELLED 601
#define UPLOAD_BAD_REQUEST 603

#define PLAYER_STARTED 1
#define PLAYER_FINISHED 2
#define PLAYER_PAUSED 3
#define PLAYER_RESUMED 4
#define PLAYER_DOWNLOAD_REQUESTED 7
#define PLAYER_DOWNLOAD_STARTED 8
#define PLAYER_DOWNLOAD_FINISHED 9
#define PLAYER_DOWNLOAD_FAILED 600

#define RECEIVER_LOST 1006

#define AUDIOFOCUS_GAIN_TRANSIENT 2

#define AUDIO_BYTES_PER_SECOND 16000
#define CAPTURE_SECONDS 0.02
#define BUFFER_SIZE 16384
#define CONNECT_TIMEOUT_MS 10000
#define READ_TIMEOUT_MS 20000

/* PENDING: still recording, with no upload connection open. */
enum { UPLOADING, PENDING, FAILED, CANCELLED };

struct audio {
    char *bytes;
    long length;
    long capacity;
    int complete;
};

struct upload {
    char *message_id;
    char *data;
    struct audio audio;
    int state;
    int cancel;
    int recording;
    jobject connection;
    struct upload *next;
};

/* A message's audio that the pre-stream receiver brought. */
struct stream {
    char *message_id;
    struct audio audio;
    struct stream *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t record_cond = PTHREAD_COND_INITIALIZER;
static pthread_cond_t play_cond = PTHREAD_COND_INITIALIZER;

static char *app_id;
static char *server_url;

static int record_active, record_stop, record_reset, record_early_stop;
static double record_start, record_seconds;
static int max_upload_attempts = 3;
static struct upload *uploads;

static unsigned long play_generation;
static int play_active, play_paused, play_stop;
static char *play_id;
static int playback_stream = 3;
static int max_download_attempts = 3;

static unsigned long receiver_generation;
static int receiver_socket = -1;
static struct stream *streams;

static char *quic_server_url;
static int quic_enabled, quic_pinging;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Waits on the condition for at most the given seconds; the lock is held. */
static void wait_for(pthread_cond_t *cond, double seconds)
{
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    long nanoseconds = deadline.tv_nsec + (long) (seconds * 1e9);
    deadline.tv_sec += nanoseconds / 1000000000L;
    deadline.tv_nsec = nanoseconds % 1000000000L;
    pthread_cond_timedwait(cond, &lock, &deadline);
}

static void append(struct audio *audio, const char *bytes, long count)
{
    if (audio->length + count > audio->capacity) {
        audio->capacity = audio->length + count > 2 * audio->capacity ? audio->length + count : 2 * audio->capacity;
        audio->bytes = realloc(audio->bytes, audio->capacity);
    }
    if (bytes) {
        memcpy(audio->bytes + audio->length, bytes, count);
    } else {
        memset(audio->bytes + audio->length, 0, count);
    }
    audio->length += count;
}

static char *copy_string(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void replace(char **field, char *value)
{
    free(*field);
    *field = value;
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static void notify_event(JNIEnv *env, jclass cls, const char *method, const char *message_id, int code)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, method, "(Ljava/lang/String;I)V");
    jstring id = (*env)->NewStringUTF(env, message_id);
    (*env)->CallStaticVoidMethod(env, cls, m, id, code);
    (*env)->DeleteLocalRef(env, id);
    clear_exception(env);
}

static void notify_plain(JNIEnv *env, jclass cls, const char *method)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, method, "()V");
    (*env)->CallStaticVoidMethod(env, cls, m);
    clear_exception(env);
}

static void notify_disconnect(JNIEnv *env, jclass cls, int code)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "notifyOptimisticReceiverDidDisconnect", "(I)V");
    (*env)->CallStaticVoidMethod(env, cls, m, code);
    clear_exception(env);
}

/* Returns a copy of the JSON string starting at the quote p, without quotes and escapes. */
static char *json_unquote(const char *p)
{
    char *out = malloc(strlen(p) + 1), *o = out;
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') {
            *o++ = *p;
            continue;
        }
        p++;
        switch (*p) {
        case 'n': *o++ = '\n'; break;
        case 't': *o++ = '\t'; break;
        case 'r': *o++ = '\r'; break;
        case 'b': *o++ = '\b'; break;
        case 'f': *o++ = '\f'; break;
        case 'u': {
            unsigned int c = 0;
            sscanf(p + 1, "%4x", &c);
            p += 4;
            if (c < 0x80) {
                *o++ = c;
            } else if (c < 0x800) {
                *o++ = 0xc0 | (c >> 6);
                *o++ = 0x80 | (c & 0x3f);
            } else {
                *o++ = 0xe0 | (c >> 12);
                *o++ = 0x80 | ((c >> 6) & 0x3f);
                *o++ = 0x80 | (c & 0x3f);
            }
            break;
        }
        case '\0': p--; break;
        default: *o++ = *p; break;
        }
    }
    *o = '\0';
    return out;
}

/* Returns a copy of the string value of a top-level key of a JSON object, or NULL. */
static char *json_string(const char *json, const char *key)
{
    size_t key_length = strlen(key);
    int depth = 0;
    const char *p = json;
    while (*p) {
        if (*p == '"') {
            const char *start = ++p;
            while (*p && *p != '"') {
                p += (*p == '\\' && p[1]) ? 2 : 1;
            }
            if (!*p) {
                return NULL;
            }
            const char *end = p++;
            if (depth == 1 && (size_t) (end - start) == key_length && strncmp(start, key, key_length) == 0) {
                while (isspace((unsigned char) *p)) p++;
                if (*p == ':') {
                    p++;
                    while (isspace((unsigned char) *p)) p++;
                    return *p == '"' ? json_unquote(p) : NULL;
                }
            }
            continue;
        }
        if (*p == '{' || *p == '[') {
            depth++;
        } else if (*p == '}' || *p == ']') {
            depth--;
        }
        p++;
    }
    return NULL;
}

/* The client's configuration, or NULL when there is no client. */
static jobject configuration(JNIEnv *env, jclass cls)
{
    jmethodID get_instance = (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" CLIENT_CLASS ";");
    jobject client = (*env)->CallStaticObjectMethod(env, cls, get_instance);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return NULL;
    }
    jmethodID get_configuration = (*env)->GetMethodID(env, cls, "getConfiguration",
            "()Lio/wellanor/wellanorSdk/WellaNorConfiguration;");
    jobject result = (*env)->CallObjectMethod(env, client, get_configuration);
    (*env)->DeleteLocalRef(env, client);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return NULL;
    }
    return result;
}

/*
 * A value that init gives (the app id, the voice service's address), or, when init was skipped, the client's
 * configuration: its field or, with a getter, what the getter returns.
 */
static char *setting(JNIEnv *env, jclass cls, char **given, const char *name, int getter)
{
    pthread_mutex_lock(&lock);
    char *value = *given ? strdup(*given) : NULL;
    pthread_mutex_unlock(&lock);
    jobject config = value ? NULL : configuration(env, cls);
    if (config) {
        jclass configuration_class = (*env)->GetObjectClass(env, config);
        jobject string = getter
                ? (*env)->CallObjectMethod(env, config, (*env)->GetMethodID(env, configuration_class, name,
                        "()Ljava/lang/String;"))
                : (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, configuration_class, name,
                        "Ljava/lang/String;"));
        clear_exception(env);
        value = copy_string(env, string);
        (*env)->DeleteLocalRef(env, configuration_class);
        (*env)->DeleteLocalRef(env, config);
    }
    return value;
}

static char *current_app_id(JNIEnv *env, jclass cls)
{
    return setting(env, cls, &app_id, "appId", 0);
}

/* The voice service's address, without a trailing slash. */
static char *current_server_url(JNIEnv *env, jclass cls)
{
    char *url = setting(env, cls, &server_url, "getServerUrl", 1);
    for (size_t length = url ? strlen(url) : 0; length > 0 && url[length - 1] == '/'; length--) {
        url[length - 1] = '\0';
    }
    return url;
}

static char *sign_jwt(JNIEnv *env, jclass cls)
{
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "signJwt", "()Ljava/lang/String;");
    jstring jwt = (*env)->CallStaticObjectMethod(env, cls, m);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return NULL;
    }
    char *copy = copy_string(env, jwt);
    (*env)->DeleteLocalRef(env, jwt);
    return copy;
}

/* Calls an instance method; a Java exception is cleared and makes *failed true. */
static jvalue call(JNIEnv *env, int *failed, jobject object, const char *name, const char *signature, ...)
{
    jvalue result = {0};
    if (*failed || object == NULL) {
        *failed = 1;
        return result;
    }
    va_list args;
    va_start(args, signature);
    jclass object_class = (*env)->GetObjectClass(env, object);
    jmethodID m = (*env)->GetMethodID(env, object_class, name, signature);
    const char *type = strchr(signature, ')') + 1;
    if (m == NULL) {
        *failed = 1;
    } else if (*type == 'V') {
        (*env)->CallVoidMethodV(env, object, m, args);
    } else if (*type == 'I') {
        result.i = (*env)->CallIntMethodV(env, object, m, args);
    } else {
        result.l = (*env)->CallObjectMethodV(env, object, m, args);
    }
    va_end(args);
    (*env)->DeleteLocalRef(env, object_class);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        *failed = 1;
        result.l = NULL;
    }
    return result;
}

/* An HttpURLConnection to url that sends the JWT; NULL when it can't be made. */
static jobject open_connection(JNIEnv *env, const char *url, const char *jwt)
{
    int failed = 0;
    jclass url_class = (*env)->FindClass(env, "java/net/URL");
    jobject url_object = (*env)->NewObject(env, url_class,
            (*env)->GetMethodID(env, url_class, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, url));
    (*env)->ExceptionClear(env);
    jobject connection = call(env, &failed, url_object, "openConnection", "()Ljava/net/URLConnection;").l;
    char *authorization = malloc(strlen(jwt) + 8);
    sprintf(authorization, "Bearer %s", jwt);
    call(env, &failed, connection, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V",
            (*env)->NewStringUTF(env, "Authorization"), (*env)->NewStringUTF(env, authorization));
    free(authorization);
    call(env, &failed, connection, "setConnectTimeout", "(I)V", CONNECT_TIMEOUT_MS);
    call(env, &failed, connection, "setReadTimeout", "(I)V", READ_TIMEOUT_MS);
    return failed ? NULL : connection;
}

/* Writes the bytes to the stream and flushes it; 0 when done. */
static int write_bytes(JNIEnv *env, jobject stream, jbyteArray buffer, const char *bytes, long count)
{
    int failed = 0;
    for (long done = 0; done < count && !failed; done += BUFFER_SIZE) {
        int length = count - done < BUFFER_SIZE ? (int) (count - done) : BUFFER_SIZE;
        (*env)->SetByteArrayRegion(env, buffer, 0, length, (const jbyte *) bytes + done);
        call(env, &failed, stream, "write", "([BII)V", buffer, 0, length);
    }
    call(env, &failed, stream, "flush", "()V");
    return failed ? -1 : 0;
}

/* Ends the POST: completes the body and returns the answer's status, or -1; abort breaks it off instead. */
static int post_end(JNIEnv *env, struct upload *u, jobject connection, jobject stream, int abort)
{
    int failed = abort || stream == NULL, status = -1;
    call(env, &failed, stream, "close", "()V");
    jvalue code = call(env, &failed, connection, "getResponseCode", "()I");
    if (!failed) {
        status = code.i;
    }
    pthread_mutex_lock(&lock);
    if (u->connection) {
        (*env)->DeleteGlobalRef(env, u->connection);
        u->connection = NULL;
    }
    pthread_mutex_unlock(&lock);
    failed = 0;
    call(env, &failed, connection, "disconnect", "()V");
    return status;
}

/*
 * Opens the upload's POST to url, its body streamed in chunks, and sends the JSON request and a newline; the
 * audio follows. Returns the body's stream, or NULL; *connection is the connection, to be ended by post_end.
 */
static jobject post_begin(JNIEnv *env, struct upload *u, const char *url, const char *jwt, const char *request,
        jbyteArray buffer, jobject *connection)
{
    int failed = 0;
    *connection = open_connection(env, url, jwt);
    pthread_mutex_lock(&lock);
    if (*connection) {
        u->connection = (*env)->NewGlobalRef(env, *connection);
    }
    failed = *connection == NULL || u->cancel;
    pthread_mutex_unlock(&lock);
    call(env, &failed, *connection, "setRequestMethod", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "POST"));
    call(env, &failed, *connection, "setDoOutput", "(Z)V", JNI_TRUE);
    call(env, &failed, *connection, "setChunkedStreamingMode", "(I)V", BUFFER_SIZE);
    call(env, &failed, *connection, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V",
            (*env)->NewStringUTF(env, "Content-Type"), (*env)->NewStringUTF(env, "application/octet-stream"));
    jobject stream = call(env, &failed, *connection, "getOutputStream", "()Ljava/io/OutputStream;").l;
    if (failed || write_bytes(env, stream, buffer, request, strlen(request)) < 0
            || write_bytes(env, stream, buffer, "\n", 1) < 0) {
        post_end(env, u, *connection, NULL, 1);
        return NULL;
    }
    return stream;
}

static struct upload *find_upload(const char *message_id)
{
    for (struct upload *u = uploads; u; u = u->next) {
        if (strcmp(u->message_id, message_id) == 0) {
            return u;
        }
    }
    return NULL;
}

static struct upload *add_upload(const char *message_id, int state)
{
    struct upload *u = calloc(1, sizeof *u);
    u->message_id = strdup(message_id);
    u->state = state;
    u->next = uploads;
    uploads = u;
    return u;
}

static void remove_upload(struct upload *u)
{
    for (struct upload **p = &uploads; *p; p = &(*p)->next) {
        if (*p == u) {
            *p = u->next;
            free(u->message_id);
            free(u->data);
            free(u->audio.bytes);
            free(u);
            return;
        }
    }
}

/*
 * The POST address for the request that data describes: "channel=<id>", the signed query and the JSON body, one
 * a line, sent to /apps/<appId>/channels/<channel>/messages on the body's media_server. *request is the body.
 */
static char *upload_url(JNIEnv *env, jclass cls, const char *data, const char **request)
{
    char *url = NULL;
    const char *first = strchr(data, '\n');
    const char *second = first ? strchr(first + 1, '\n') : NULL;
    if (strncmp(data, "channel=", 8) != 0 || second == NULL) {
        return NULL;
    }
    *request = second + 1;
    char *channel = strndup(data + 8, first - data - 8);
    char *query = strndup(first + 1, second - first - 1);
    char *media_server = json_string(second + 1, "media_server");
    char *id = current_app_id(env, cls);
    if (media_server && *media_server && id) {
        size_t length = strlen(media_server);
        while (length > 0 && media_server[length - 1] == '/') {
            media_server[--length] = '\0';
        }
        url = malloc(length + strlen(id) + strlen(channel) + strlen(query) + 40);
        sprintf(url, "%s/apps/%s/channels/%s/messages?%s", media_server, id, channel, query);
    }
    free(channel);
    free(query);
    free(media_server);
    free(id);
    return url;
}

/* Sends the upload's request and all of its audio, up to the given attempts; returns the outcome's code. */
static int send_upload(JNIEnv *env, jclass cls, struct upload *u, int attempts)
{
    const char *request = NULL;
    char *url = upload_url(env, cls, u->data, &request);
    char *jwt = url ? sign_jwt(env, cls) : NULL;
    int result = UPLOAD_BAD_REQUEST, connected = 0;
    for (int attempt = 0; jwt && attempt < attempts; attempt++) {
        (*env)->PushLocalFrame(env, 32);
        jobject connection;
        jbyteArray buffer = (*env)->NewByteArray(env, BUFFER_SIZE);
        jobject stream = post_begin(env, u, url, jwt, request, buffer, &connection);
        if (stream && !connected) {
            connected = 1;
            notify_event(env, cls, "notifyUploadEvent", u->message_id, UPLOAD_CONNECTED);
        }
        int failed = stream == NULL || write_bytes(env, stream, buffer, u->audio.bytes, u->audio.length) < 0;
        int status = stream ? post_end(env, u, connection, stream, failed) : -1;
        (*env)->PopLocalFrame(env, NULL);
        result = status < 0 ? UPLOAD_NO_RESPONSE : status;
        pthread_mutex_lock(&lock);
        int cancelled = u->cancel;
        pthread_mutex_unlock(&lock);
        if (cancelled) {
            result = UPLOAD_CANCELLED;
            break;
        }
        if (status >= 200 && status < 300) {
            result = UPLOAD_FINISHED;
            break;
        }
    }
    free(url);
    free(jwt);
    return result;
}

/* Reports the upload's outcome; a finished upload is dropped, any other kept with its audio for a retry. */
static void end_upload(JNIEnv *env, jclass cls, struct upload *u, int result)
{
    char *id = strdup(u->message_id);
    pthread_mutex_lock(&lock);
    if (result == UPLOAD_FINISHED) {
        remove_upload(u);
    } else {
        u->state = FAILED;
    }
    pthread_mutex_unlock(&lock);
    notify_event(env, cls, "notifyUploadEvent", id, result);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_init(JNIEnv *env, jclass cls,
        jstring package, jstring cache, jstring server, jstring id, jstring key, jstring secret)
{
    pthread_mutex_lock(&lock);
    replace(&app_id, copy_string(env, id));
    replace(&server_url, copy_string(env, server));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_release(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    replace(&app_id, NULL);
    replace(&server_url, NULL);
    if (record_active && !record_stop) {
        record_stop = 1;
        record_reset = 1;
        record_seconds = now() - record_start;
        pthread_cond_broadcast(&record_cond);
    }
    if (play_active) {
        play_stop = 1;
        pthread_cond_broadcast(&play_cond);
    }
    for (struct upload *u = uploads; u; u = u->next) {
        u->cancel = 1;
    }
    receiver_generation++;
    if (receiver_socket >= 0) {
        shutdown(receiver_socket, SHUT_RDWR);
        receiver_socket = -1;
    }
    quic_enabled = 0;
    quic_pinging = 0;
    pthread_mutex_unlock(&lock);
}

/*
 * Records until stopRecord or a reset. The upload opens as the recording starts and gets the audio as it is
 * made; when it could not connect or broke off, the whole recording is sent again once it has ended.
 */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_startRecord(JNIEnv *env, jclass cls,
        jstring message_id, jstring data)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    if (record_active) {
        pthread_mutex_unlock(&lock);
        notify_event(env, cls, "notifyRecorderEvent", id, RECORDER_BUSY);
        free(id);
        return;
    }
    record_active = 1;
    record_stop = record_early_stop;
    record_early_stop = 0;
    record_reset = 0;
    record_start = now();
    record_seconds = 0;
    struct upload *u = find_upload(id);
    if (u == NULL) {
        u = add_upload(id, UPLOADING);
    }
    u->state = UPLOADING;
    u->cancel = 0;
    u->recording = 1;
    u->audio.length = 0;
    replace(&u->data, copy_string(env, data));
    int attempts = max_upload_attempts;
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyRecorderEvent", id, RECORDER_STARTED);
    notify_event(env, cls, "notifyUploadEvent", id, UPLOAD_STARTED);

    (*env)->PushLocalFrame(env, 32);
    const char *request = NULL;
    char *url = upload_url(env, cls, u->data, &request);
    char *jwt = url ? sign_jwt(env, cls) : NULL;
    jbyteArray buffer = (*env)->NewByteArray(env, BUFFER_SIZE);
    jobject connection = NULL;
    jobject stream = jwt ? post_begin(env, u, url, jwt, request, buffer, &connection) : NULL;
    if (stream) {
        notify_event(env, cls, "notifyUploadEvent", id, UPLOAD_CONNECTED);
    }

    char *chunk = NULL;
    int stop = 0, reset = 0;
    while (!stop) {
        pthread_mutex_lock(&lock);
        if (!record_stop) {
            wait_for(&record_cond, CAPTURE_SECONDS);
        }
        stop = record_stop;
        reset = record_reset;
        double seconds = stop ? record_seconds : now() - record_start;
        long from = u->audio.length, due = (long) (seconds * AUDIO_BYTES_PER_SECOND) & ~1L;
        if (due > from) {
            append(&u->audio, NULL, due - from);
        }
        long count = u->audio.length - from;
        chunk = realloc(chunk, count + 1);
        memcpy(chunk, u->audio.bytes + from, count);
        if (stream == NULL && u->state == UPLOADING) {
            u->state = PENDING;
        }
        pthread_mutex_unlock(&lock);
        if (stream && !reset && count > 0 && write_bytes(env, stream, buffer, chunk, count) < 0) {
            post_end(env, u, connection, stream, 1);
            stream = NULL;
        }
    }
    free(chunk);
    pthread_mutex_lock(&lock);
    record_active = 0;
    u->recording = 0;
    pthread_mutex_unlock(&lock);
    notify_event(env, cls, "notifyRecorderEvent", id, RECORDER_FINISHED);

    pthread_mutex_lock(&lock);
    int cancelled = u->cancel || reset;
    pthread_mutex_unlock(&lock);
    int status = stream ? post_end(env, u, connection, stream, cancelled) : -1;
    (*env)->PopLocalFrame(env, NULL);
    free(url);
    free(jwt);
    pthread_mutex_lock(&lock);
    int state = u->state;
    if (!cancelled && state != CANCELLED && (status < 200 || status >= 300)) {
        u->state = UPLOADING;
    }
    pthread_mutex_unlock(&lock);
    if (state == CANCELLED) {
        pthread_mutex_lock(&lock);
        u->state = FAILED;
        pthread_mutex_unlock(&lock);
    } else if (cancelled) {
        end_upload(env, cls, u, UPLOAD_CANCELLED);
    } else if (status >= 200 && status < 300) {
        end_upload(env, cls, u, UPLOAD_FINISHED);
    } else {
        end_upload(env, cls, u, send_upload(env, cls, u, attempts - 1));
    }
    free(id);
}

JNIEXPORT jfloat JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_stopRecord(JNIEnv *env, jclass cls)
{
    float seconds = 0.0f;
    pthread_mutex_lock(&lock);
    if (record_active && !record_stop) {
        record_seconds = now() - record_start;
        seconds = (float) record_seconds;
        record_stop = 1;
        pthread_cond_broadcast(&record_cond);
    } else if (!record_active) {
        record_early_stop = 1;
    }
    pthread_mutex_unlock(&lock);
    return seconds;
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_resetRecorder(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    record_early_stop = 0;
    if (record_active && !record_stop) {
        record_seconds = now() - record_start;
        record_stop = 1;
        record_reset = 1;
        pthread_cond_broadcast(&record_cond);
    }
    pthread_mutex_unlock(&lock);
}

static void set_attempts(int *attempts, jint value)
{
    pthread_mutex_lock(&lock);
    *attempts = value > 0 ? value : 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_setMaximumUploadAttempts(JNIEnv *env,
        jclass cls, jint value)
{
    set_attempts(&max_upload_attempts, value);
}

/* Sends a failed recording again, with its audio, under the fresh signature in data. */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_uploadFailedMessage(JNIEnv *env, jclass cls,
        jstring message_id, jstring data)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    if (u == NULL) {
        u = add_upload(id, FAILED);
    } else if (u->state == UPLOADING || u->recording) {
        pthread_mutex_unlock(&lock);
        free(id);
        return;
    }
    u->state = UPLOADING;
    u->cancel = 0;
    replace(&u->data, copy_string(env, data));
    int attempts = max_upload_attempts;
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyUploadEvent", id, UPLOAD_STARTED);
    end_upload(env, cls, u, send_upload(env, cls, u, attempts));
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_discardFailedMessage(JNIEnv *env, jclass cls,
        jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    if (u && u->state != UPLOADING && !u->recording) {
        remove_upload(u);
    }
    pthread_mutex_unlock(&lock);
    free(id);
}

/* An open upload is broken off; one still recording without a connection is kept, unsent, once it ends. */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_cancelUpload(JNIEnv *env, jclass cls,
        jstring message_id)
{
    char *id = copy_string(env, message_id);
    jobject connection = NULL;
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    if (u == NULL) {
        add_upload(id, CANCELLED);
    } else if (u->state == PENDING) {
        u->state = CANCELLED;
    } else if (u->state == UPLOADING) {
        u->cancel = 1;
        if (u->connection) {
            connection = (*env)->NewLocalRef(env, u->connection);
        }
    }
    pthread_mutex_unlock(&lock);
    if (connection) {
        int failed = 0;
        call(env, &failed, connection, "disconnect", "()V");
        (*env)->DeleteLocalRef(env, connection);
    }
    free(id);
}

JNIEXPORT jboolean JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_isUploadingMessage(JNIEnv *env,
        jclass cls, jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    jboolean uploading = u && u->state == UPLOADING;
    pthread_mutex_unlock(&lock);
    free(id);
    return uploading;
}

#define CHECK(env) if ((*env)->ExceptionCheck(env)) goto done

/* Playback holds transient audio focus on the kept stream type while it plays; stream < 0 gives it up. */
static void audio_focus(JNIEnv *env, jclass cls, int stream)
{
    (*env)->PushLocalFrame(env, 16);
    jobject client = (*env)->CallStaticObjectMethod(env, cls,
            (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" CLIENT_CLASS ";"));
    CHECK(env);
    jobject context = (*env)->CallObjectMethod(env, client,
            (*env)->GetMethodID(env, cls, "getContext", "()Landroid/content/Context;"));
    CHECK(env);
    jmethodID get_service = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getSystemService",
            "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject audio = (*env)->CallObjectMethod(env, context, get_service, (*env)->NewStringUTF(env, "audio"));
    CHECK(env);
    jclass audio_class = (*env)->GetObjectClass(env, audio);
    if (stream >= 0) {
        (*env)->CallIntMethod(env, audio, (*env)->GetMethodID(env, audio_class, "requestAudioFocus",
                "(Landroid/media/AudioManager$OnAudioFocusChangeListener;II)I"), NULL, stream,
                AUDIOFOCUS_GAIN_TRANSIENT);
    } else {
        (*env)->CallIntMethod(env, audio, (*env)->GetMethodID(env, audio_class, "abandonAudioFocus",
                "(Landroid/media/AudioManager$OnAudioFocusChangeListener;)I"), NULL);
    }
done:
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

static struct stream *find_stream(const char *message_id)
{
    for (struct stream *s = streams; s; s = s->next) {
        if (strcmp(s->message_id, message_id) == 0) {
            return s;
        }
    }
    return NULL;
}

/*
 * Downloads the message's audio from the voice service, up to the given attempts, reporting the download as it
 * starts. Returns 0 when all of it came, else the failure's code: the service's status, or 600.
 */
static int download(JNIEnv *env, jclass cls, const char *message_id, struct audio *audio, int attempts)
{
    char *server = current_server_url(env, cls);
    char *jwt = sign_jwt(env, cls);
    int result = PLAYER_DOWNLOAD_FAILED, started = 0;
    char *url = malloc((server ? strlen(server) : 0) + strlen(message_id) + 20);
    sprintf(url, "%s/messages/%s/audio", server ? server : "", message_id);
    for (int attempt = 0; jwt && attempt < attempts && result != 0; attempt++) {
        (*env)->PushLocalFrame(env, 32);
        int failed = 0;
        jobject connection = open_connection(env, url, jwt);
        int status = call(env, &failed, connection, "getResponseCode", "()I").i;
        if (failed) {
            result = PLAYER_DOWNLOAD_FAILED;
        } else if (status != 200) {
            result = status;
        } else {
            if (!started) {
                started = 1;
                notify_event(env, cls, "notifyPlayerEvent", message_id, PLAYER_DOWNLOAD_STARTED);
            }
            jobject input = call(env, &failed, connection, "getInputStream", "()Ljava/io/InputStream;").l;
            jbyteArray buffer = (*env)->NewByteArray(env, BUFFER_SIZE);
            audio->length = 0;
            for (int n; (n = call(env, &failed, input, "read", "([B)I", buffer).i) >= 0 && !failed; ) {
                append(audio, NULL, n);
                (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) audio->bytes + audio->length - n);
            }
            result = failed ? PLAYER_DOWNLOAD_FAILED : 0;
        }
        failed = 0;
        call(env, &failed, connection, "disconnect", "()V");
        (*env)->PopLocalFrame(env, NULL);
        if (status >= 400 && status < 500) {
            break;
        }
    }
    audio->complete = result == 0;
    free(url);
    free(server);
    free(jwt);
    return result;
}

/*
 * Plays the message for the length of its audio: what the pre-stream receiver brought for it (played as it
 * arrives, to its end), else the audio downloaded from the voice service.
 */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_startPlay(JNIEnv *env, jclass cls,
        jstring message_id, jstring socket_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    unsigned long generation = ++play_generation;
    play_active = 1;
    play_paused = 0;
    play_stop = 0;
    replace(&play_id, strdup(id));
    int stream = playback_stream, attempts = max_download_attempts;
    struct stream *received = find_stream(id);
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&lock);

    struct audio downloaded = {0};
    struct audio *audio = received ? &received->audio : &downloaded;
    int failure = 0;
    if (!received) {
        notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_DOWNLOAD_REQUESTED);
        failure = download(env, cls, id, &downloaded, attempts);
        if (!failure) {
            notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_DOWNLOAD_FINISHED);
        }
    }
    if (!failure) {
        audio_focus(env, cls, stream);
        notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_STARTED);
    }

    pthread_mutex_lock(&lock);
    double position = 0, last = now();
    while (!failure && generation == play_generation && !play_stop) {
        double time = now(), length = audio->length / (double) AUDIO_BYTES_PER_SECOND;
        position += play_paused ? 0 : time - last;
        last = time;
        if (position >= length) {
            position = length;
            if (audio->complete) {
                break;
            }
        }
        if (play_paused) {
            pthread_cond_wait(&play_cond, &lock);
            last = now();
        } else {
            wait_for(&play_cond, position < length ? length - position : CAPTURE_SECONDS);
        }
    }
    int current = generation == play_generation;
    if (current) {
        play_active = 0;
        play_paused = 0;
    }
    pthread_mutex_unlock(&lock);

    if (current && failure) {
        notify_event(env, cls, "notifyPlayerEvent", id, failure);
    } else if (current) {
        audio_focus(env, cls, -1);
        notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_FINISHED);
    }
    free(downloaded.bytes);
    free(id);
}

static void change_pause(JNIEnv *env, jclass cls, int paused, int event)
{
    char *id = NULL;
    pthread_mutex_lock(&lock);
    if (play_active && !play_stop && play_paused != paused) {
        play_paused = paused;
        id = strdup(play_id);
        pthread_cond_broadcast(&play_cond);
    }
    pthread_mutex_unlock(&lock);
    if (id) {
        notify_event(env, cls, "notifyPlayerEvent", id, event);
        free(id);
    }
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_pausePlay(JNIEnv *env, jclass cls)
{
    change_pause(env, cls, 1, PLAYER_PAUSED);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_resumePlay(JNIEnv *env, jclass cls)
{
    change_pause(env, cls, 0, PLAYER_RESUMED);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_stopPlay(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (play_active) {
        play_stop = 1;
        play_paused = 0;
        pthread_cond_broadcast(&play_cond);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_setMaximumDownloadAttempts(JNIEnv *env,
        jclass cls, jint value)
{
    set_attempts(&max_download_attempts, value);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_setAudioPlaybackStream(JNIEnv *env,
        jclass cls, jint stream)
{
    pthread_mutex_lock(&lock);
    playback_stream = stream;
    pthread_mutex_unlock(&lock);
}

/* Reads a connection's chunked body. */
struct reader {
    int socket;
    char buffer[4096];
    size_t start, end;
    long chunk;
};

static int read_byte(struct reader *r)
{
    if (r->start == r->end) {
        ssize_t n = recv(r->socket, r->buffer, sizeof r->buffer, 0);
        if (n <= 0) {
            return -1;
        }
        r->start = 0;
        r->end = n;
    }
    return (unsigned char) r->buffer[r->start++];
}

/* A line without its CRLF; -1 at the end of the stream. */
static int read_line(struct reader *r, char *line, size_t size)
{
    size_t length = 0;
    for (int c; (c = read_byte(r)) != '\n'; ) {
        if (c < 0) {
            return -1;
        }
        if (c != '\r' && length + 1 < size) {
            line[length++] = c;
        }
    }
    line[length] = '\0';
    return 0;
}

/* Fills out with count bytes of the body; -1 when the body or the connection ends first. */
static int read_body(struct reader *r, char *out, long count)
{
    char line[64];
    while (count > 0) {
        if (r->chunk == 0) {
            if (read_line(r, line, sizeof line) < 0 || (line[0] == '\0' && read_line(r, line, sizeof line) < 0)) {
                return -1;
            }
            r->chunk = strtol(line, NULL, 16);
            if (r->chunk <= 0) {
                return -1;
            }
        }
        int c = read_byte(r);
        if (c < 0) {
            return -1;
        }
        *out++ = c;
        r->chunk--;
        count--;
    }
    return 0;
}

/* Sends one frame as a chunk of the request body, with the lock held. */
static void send_frame(int socket, char type, const char *payload, size_t length)
{
    char *chunk = malloc(length + 32);
    int n = sprintf(chunk, "%zx\r\n%c%c%c%c%c", length + 5, type, (int) (length >> 24) & 0xff,
            (int) (length >> 16) & 0xff, (int) (length >> 8) & 0xff, (int) length & 0xff);
    memcpy(chunk + n, payload, length);
    memcpy(chunk + n + length, "\r\n", 2);
    send(socket, chunk, n + length + 2, MSG_NOSIGNAL);
    free(chunk);
}

/* Connects to the pre-stream endpoint of the server (http://host[:port][/path]); the socket, or -1. */
static int connect_receiver(const char *server, const char *jwt, struct reader *r)
{
    char host[256] = "", port[16] = "80", head[1024];
    const char *rest = strncmp(server, "http://", 7) == 0 ? server + 7 : NULL;
    size_t host_length = rest ? strcspn(rest, ":/") : 0;
    if (rest == NULL || host_length == 0 || host_length >= sizeof host) {
        return -1;
    }
    memcpy(host, rest, host_length);
    rest += host_length;
    if (*rest == ':') {
        size_t port_length = strcspn(++rest, "/");
        snprintf(port, sizeof port, "%.*s", (int) port_length, rest);
        rest += port_length;
    }
    struct addrinfo hints = {0}, *address;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &address) != 0) {
        return -1;
    }
    int s = socket(address->ai_family, SOCK_STREAM, 0);
    if (s >= 0 && connect(s, address->ai_addr, address->ai_addrlen) != 0) {
        close(s);
        s = -1;
    }
    freeaddrinfo(address);
    if (s < 0) {
        return -1;
    }
    char *request = malloc(strlen(server) + strlen(jwt) + 256);
    int n = sprintf(request, "POST %s/prestream HTTP/1.1\r\nHost: %s:%s\r\nAuthorization: Bearer %s\r\n"
            "Content-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n", rest, host, port, jwt);
    int ok = send(s, request, n, MSG_NOSIGNAL) == n;
    free(request);
    r->socket = s;
    ok = ok && read_line(r, head, sizeof head) == 0 && strncmp(head + 8, " 200", 4) == 0;
    while (ok && read_line(r, head, sizeof head) == 0 && head[0] != '\0') {
    }
    if (!ok) {
        close(s);
        return -1;
    }
    return s;
}

/*
 * Connects the pre-stream receiver and passes on what the server sends until the connection ends. A connection
 * that the server drops, or that can't be made, is reported with a non-zero code; one that the client closes
 * was already reported by disconnectNativeOptimisticReceiver.
 */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_connectNativeOptimisticReceiver(JNIEnv *env,
        jclass cls)
{
    notify_plain(env, cls, "notifyOptimisticReceiverDidBeginConnecting");
    pthread_mutex_lock(&lock);
    unsigned long generation = ++receiver_generation;
    if (receiver_socket >= 0) {
        shutdown(receiver_socket, SHUT_RDWR);
        receiver_socket = -1;
    }
    pthread_mutex_unlock(&lock);
    char *server = current_server_url(env, cls);
    char *jwt = sign_jwt(env, cls);
    struct reader *r = calloc(1, sizeof *r);
    int s = server && jwt ? connect_receiver(server, jwt, r) : -1;
    free(server);
    free(jwt);

    pthread_mutex_lock(&lock);
    int current = generation == receiver_generation;
    if (current && s >= 0) {
        receiver_socket = s;
    }
    pthread_mutex_unlock(&lock);
    if (current && s >= 0) {
        notify_plain(env, cls, "notifyOptimisticReceiverDidConnect");
        jmethodID on_message = (*env)->GetStaticMethodID(env, cls, "notifyOptimisticReceiverDidReceiveMessage",
                "(Ljava/lang/String;)V");
        jmethodID on_data = (*env)->GetStaticMethodID(env, cls, "notifyOptimisticReceiverDidReceiveData", "([B)V");
        char header[5];
        while (read_body(r, header, 5) == 0) {
            long length = (long) (unsigned char) header[1] << 24 | (unsigned char) header[2] << 16
                    | (unsigned char) header[3] << 8 | (unsigned char) header[4];
            char *payload = malloc(length + 1);
            if (read_body(r, payload, length) < 0) {
                free(payload);
                break;
            }
            payload[length] = '\0';
            if (header[0] == 't') {
                jstring text = (*env)->NewStringUTF(env, payload);
                (*env)->CallStaticVoidMethod(env, cls, on_message, text);
                (*env)->DeleteLocalRef(env, text);
            } else {
                jbyteArray data = (*env)->NewByteArray(env, length);
                (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) payload);
                (*env)->CallStaticVoidMethod(env, cls, on_data, data);
                (*env)->DeleteLocalRef(env, data);
            }
            clear_exception(env);
            free(payload);
        }
    }
    pthread_mutex_lock(&lock);
    current = generation == receiver_generation;
    if (current) {
        receiver_socket = -1;
    }
    for (struct stream *st = streams; st; st = st->next) {
        st->audio.complete = 1;
    }
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&lock);
    if (s >= 0) {
        close(s);
    }
    free(r);
    if (current) {
        notify_disconnect(env, cls, RECEIVER_LOST);
    }
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_disconnectNativeOptimisticReceiver(JNIEnv *env,
        jclass cls)
{
    notify_plain(env, cls, "notifyOptimisticReceiverDidBeginDisconnecting");
    pthread_mutex_lock(&lock);
    receiver_generation++;
    if (receiver_socket >= 0) {
        shutdown(receiver_socket, SHUT_RDWR);
        receiver_socket = -1;
    }
    pthread_mutex_unlock(&lock);
    notify_disconnect(env, cls, 0);
}

/* A command ("ping", "filter") goes to the server while connected. */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_sendOptimisticReceiverCommand(JNIEnv *env,
        jclass cls, jstring command)
{
    char *text = copy_string(env, command);
    pthread_mutex_lock(&lock);
    if (receiver_socket >= 0 && text) {
        send_frame(receiver_socket, 't', text, strlen(text));
    }
    pthread_mutex_unlock(&lock);
    free(text);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didStartReceivingOptimisticMessageData(
        JNIEnv *env, jclass cls, jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct stream *s = find_stream(id);
    if (s == NULL) {
        s = calloc(1, sizeof *s);
        s->message_id = strdup(id);
        s->next = streams;
        streams = s;
    }
    s->audio.length = 0;
    s->audio.complete = 0;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didReceiveOptimisticMessageData(JNIEnv *env,
        jclass cls, jstring message_id, jbyteArray data, jint length)
{
    char *id = copy_string(env, message_id);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&lock);
    struct stream *s = find_stream(id);
    if (s && !s->audio.complete) {
        append(&s->audio, (const char *) bytes, length);
        pthread_cond_broadcast(&play_cond);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didFinishReceivingOptimisticMessageData(
        JNIEnv *env, jclass cls, jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct stream *s = find_stream(id);
    if (s) {
        s->audio.complete = 1;
        pthread_cond_broadcast(&play_cond);
    }
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_enableNativeQuicSupport(JNIEnv *env,
        jclass cls, jstring url)
{
    pthread_mutex_lock(&lock);
    replace(&quic_server_url, copy_string(env, url));
    quic_enabled = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_disableNativeQuicSupport(JNIEnv *env,
        jclass cls)
{
    pthread_mutex_lock(&lock);
    quic_enabled = 0;
    pthread_mutex_unlock(&lock);
}

/* No QUIC server exists here, so every ping run reports QUIC unavailable at once. */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_startPingingQuicServer(JNIEnv *env,
        jclass cls)
{
    pthread_mutex_lock(&lock);
    int already = quic_pinging;
    quic_pinging = 1;
    pthread_mutex_unlock(&lock);
    if (!already) {
        notify_plain(env, cls, "notifyQuicIsUnavailable");
    }
    pthread_mutex_lock(&lock);
    quic_pinging = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_stopPingingQuicServer(JNIEnv *env,
        jclass cls)
{
    pthread_mutex_lock(&lock);
    quic_pinging = 0;
    pthread_mutex_unlock(&lock);
}
