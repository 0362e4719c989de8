/*
 * Plain stand-in for the SDK's native engine libvoicelayersdk, which can't be had here.
 * It implements the native methods of io.wellanor.wellanorSdk.WellaNorClient: the recorder (no
 * audio is captured; it reports the recording's events and uploads the message request), the
 * player (no audio is played; it reports a short playback and holds audio focus on the stream
 * type set), the pre-stream receiver (answers pings with pongs) and QUIC (always unavailable).
 * Every callback runs on the Java thread that called in, through the class that thread passed in.
 */
#include <jni.h>
#include <ctype.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>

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

#define AUDIOFOCUS_GAIN_TRANSIENT 2

#define PLAY_SECONDS 1.0
#define CONNECT_TIMEOUT_MS 10000
#define READ_TIMEOUT_MS 20000

enum { UPLOADING, FAILED, CANCELLED };

struct upload {
    char *message_id;
    char *data;
    int state;
    int cancel;
    jobject connection;
    struct upload *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t record_cond = PTHREAD_COND_INITIALIZER;
static pthread_cond_t play_cond = PTHREAD_COND_INITIALIZER;

static char *app_id;

static int record_active, record_stop, record_reset, record_early_stop;
static double record_start;
static int max_upload_attempts = 3;
static struct upload *uploads;

static unsigned long play_generation;
static int play_active, play_paused, play_stop;
static char *play_id;
static int playback_stream = 3;
static int max_download_attempts = 3;

static int receiver_connected;
static char *stream_message_id;
static long stream_bytes;

static char *quic_server_url;
static int quic_enabled, quic_pinging;

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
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

/* The app id from init, or from the client's configuration when init was skipped. */
static char *current_app_id(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    char *id = app_id ? strdup(app_id) : NULL;
    pthread_mutex_unlock(&lock);
    if (id) {
        return id;
    }
    jmethodID get_instance = (*env)->GetStaticMethodID(env, cls, "getInstance", "()L" CLIENT_CLASS ";");
    jobject client = (*env)->CallStaticObjectMethod(env, cls, get_instance);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return NULL;
    }
    jmethodID get_configuration = (*env)->GetMethodID(env, cls, "getConfiguration",
            "()Lio/wellanor/wellanorSdk/WellaNorConfiguration;");
    jobject configuration = (*env)->CallObjectMethod(env, client, get_configuration);
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        return NULL;
    }
    jclass configuration_class = (*env)->GetObjectClass(env, configuration);
    jfieldID field = (*env)->GetFieldID(env, configuration_class, "appId", "Ljava/lang/String;");
    id = copy_string(env, (*env)->GetObjectField(env, configuration, field));
    (*env)->DeleteLocalRef(env, configuration_class);
    (*env)->DeleteLocalRef(env, configuration);
    (*env)->DeleteLocalRef(env, client);
    return id;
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
            free(u);
            return;
        }
    }
}

#define CHECK(env) if ((*env)->ExceptionCheck(env)) goto done

/*
 * One POST through java.net.HttpURLConnection. Returns the HTTP status, or -1 when no answer
 * came. *connected is set once the connection is open.
 */
static int http_post(JNIEnv *env, jclass cls, struct upload *u, const char *url, const char *jwt,
        const char *body, int *connected)
{
    int status = -1;
    jobject connection = NULL;
    (*env)->PushLocalFrame(env, 32);
    jclass url_class = (*env)->FindClass(env, "java/net/URL");
    jclass http_class = (*env)->FindClass(env, "java/net/HttpURLConnection");
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jclass stream_class = (*env)->FindClass(env, "java/io/OutputStream");
    jstring url_string = (*env)->NewStringUTF(env, url);
    jobject url_object = (*env)->NewObject(env, url_class,
            (*env)->GetMethodID(env, url_class, "<init>", "(Ljava/lang/String;)V"), url_string);
    CHECK(env);
    connection = (*env)->CallObjectMethod(env, url_object,
            (*env)->GetMethodID(env, url_class, "openConnection", "()Ljava/net/URLConnection;"));
    CHECK(env);

    pthread_mutex_lock(&lock);
    u->connection = (*env)->NewGlobalRef(env, connection);
    int cancelled = u->cancel;
    pthread_mutex_unlock(&lock);
    if (cancelled) {
        goto done;
    }

    jmethodID set_property = (*env)->GetMethodID(env, http_class, "setRequestProperty",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    char *authorization = malloc(strlen(jwt) + 8);
    sprintf(authorization, "Bearer %s", jwt);
    jstring values[] = {
        (*env)->NewStringUTF(env, "POST"),
        (*env)->NewStringUTF(env, "Content-Type"),
        (*env)->NewStringUTF(env, "application/json"),
        (*env)->NewStringUTF(env, "Authorization"),
        (*env)->NewStringUTF(env, authorization),
        (*env)->NewStringUTF(env, "UTF-8"),
        (*env)->NewStringUTF(env, body),
    };
    free(authorization);
    (*env)->CallVoidMethod(env, connection,
            (*env)->GetMethodID(env, http_class, "setRequestMethod", "(Ljava/lang/String;)V"), values[0]);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection, (*env)->GetMethodID(env, http_class, "setDoOutput", "(Z)V"), JNI_TRUE);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection,
            (*env)->GetMethodID(env, http_class, "setConnectTimeout", "(I)V"), CONNECT_TIMEOUT_MS);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection,
            (*env)->GetMethodID(env, http_class, "setReadTimeout", "(I)V"), READ_TIMEOUT_MS);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection, set_property, values[1], values[2]);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection, set_property, values[3], values[4]);
    CHECK(env);
    (*env)->CallVoidMethod(env, connection, (*env)->GetMethodID(env, http_class, "connect", "()V"));
    CHECK(env);
    if (!*connected) {
        *connected = 1;
        notify_event(env, cls, "notifyUploadEvent", u->message_id, UPLOAD_CONNECTED);
    }

    jbyteArray bytes = (*env)->CallObjectMethod(env, values[6],
            (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B"), values[5]);
    CHECK(env);
    jobject stream = (*env)->CallObjectMethod(env, connection,
            (*env)->GetMethodID(env, http_class, "getOutputStream", "()Ljava/io/OutputStream;"));
    CHECK(env);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, stream_class, "write", "([B)V"), bytes);
    CHECK(env);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, stream_class, "close", "()V"));
    CHECK(env);
    status = (*env)->CallIntMethod(env, connection, (*env)->GetMethodID(env, http_class, "getResponseCode", "()I"));
    CHECK(env);

done:
    (*env)->ExceptionClear(env);
    pthread_mutex_lock(&lock);
    if (u->connection) {
        (*env)->DeleteGlobalRef(env, u->connection);
        u->connection = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (connection) {
        (*env)->CallVoidMethod(env, connection, (*env)->GetMethodID(env, http_class, "disconnect", "()V"));
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
    return status;
}

/*
 * Sends the request that data describes: "channel=<id>", the signed query and the JSON body, one
 * a line, as a POST to /apps/<appId>/channels/<channel>/messages on the body's media_server.
 */
static void upload_message(JNIEnv *env, jclass cls, const char *message_id, const char *data, int retry)
{
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(message_id);
    if (u == NULL) {
        u = add_upload(message_id, UPLOADING);
    } else if (u->state == UPLOADING || (u->state == CANCELLED && !retry)) {
        if (u->state == CANCELLED) {
            u->state = FAILED;
            replace(&u->data, strdup(data));
        }
        pthread_mutex_unlock(&lock);
        return;
    }
    u->state = UPLOADING;
    u->cancel = 0;
    replace(&u->data, strdup(data));
    int attempts = max_upload_attempts;
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyUploadEvent", message_id, UPLOAD_STARTED);

    int result = UPLOAD_BAD_REQUEST;
    char *channel = NULL, *query = NULL, *media_server = NULL, *id = NULL, *jwt = NULL, *url = NULL;
    const char *first = strchr(data, '\n');
    const char *second = first ? strchr(first + 1, '\n') : NULL;
    if (strncmp(data, "channel=", 8) == 0 && second) {
        channel = strndup(data + 8, first - data - 8);
        query = strndup(first + 1, second - first - 1);
        media_server = json_string(second + 1, "media_server");
        id = current_app_id(env, cls);
        jwt = sign_jwt(env, cls);
    }
    if (media_server && *media_server && id && jwt) {
        size_t length = strlen(media_server);
        while (length > 0 && media_server[length - 1] == '/') {
            media_server[--length] = '\0';
        }
        url = malloc(length + strlen(id) + strlen(channel) + strlen(query) + 40);
        sprintf(url, "%s/apps/%s/channels/%s/messages?%s", media_server, id, channel, query);
        int connected = 0;
        for (int attempt = 0; attempt < attempts; attempt++) {
            int status = http_post(env, cls, u, url, jwt, second + 1, &connected);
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
    }
    free(channel);
    free(query);
    free(media_server);
    free(id);
    free(jwt);
    free(url);

    pthread_mutex_lock(&lock);
    if (result == UPLOAD_FINISHED) {
        remove_upload(u);
    } else {
        u->state = FAILED;
    }
    pthread_mutex_unlock(&lock);
    notify_event(env, cls, "notifyUploadEvent", message_id, result);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_init(JNIEnv *env, jclass cls,
        jstring package, jstring cache, jstring server, jstring id, jstring key, jstring secret)
{
    pthread_mutex_lock(&lock);
    replace(&app_id, copy_string(env, id));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_release(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    replace(&app_id, NULL);
    if (record_active) {
        record_stop = 1;
        record_reset = 1;
        pthread_cond_broadcast(&record_cond);
    }
    if (play_active) {
        play_stop = 1;
        pthread_cond_broadcast(&play_cond);
    }
    for (struct upload *u = uploads; u; u = u->next) {
        u->cancel = 1;
    }
    receiver_connected = 0;
    quic_enabled = 0;
    quic_pinging = 0;
    pthread_mutex_unlock(&lock);
}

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
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyRecorderEvent", id, RECORDER_STARTED);

    pthread_mutex_lock(&lock);
    while (!record_stop) {
        pthread_cond_wait(&record_cond, &lock);
    }
    int reset = record_reset;
    record_active = 0;
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyRecorderEvent", id, RECORDER_FINISHED);

    char *request = copy_string(env, data);
    if (reset) {
        pthread_mutex_lock(&lock);
        struct upload *u = find_upload(id);
        if (u == NULL) {
            u = add_upload(id, FAILED);
        }
        u->state = FAILED;
        replace(&u->data, request);
        pthread_mutex_unlock(&lock);
        notify_event(env, cls, "notifyUploadEvent", id, UPLOAD_CANCELLED);
    } else {
        upload_message(env, cls, id, request, 0);
        free(request);
    }
    free(id);
}

JNIEXPORT jfloat JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_stopRecord(JNIEnv *env, jclass cls)
{
    float seconds = 0.0f;
    pthread_mutex_lock(&lock);
    if (record_active && !record_stop) {
        seconds = (float) (now() - record_start);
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

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_uploadFailedMessage(JNIEnv *env, jclass cls,
        jstring message_id, jstring data)
{
    char *id = copy_string(env, message_id);
    char *request = copy_string(env, data);
    upload_message(env, cls, id, request, 1);
    free(id);
    free(request);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_discardFailedMessage(JNIEnv *env, jclass cls,
        jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    if (u && u->state != UPLOADING) {
        remove_upload(u);
    }
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_cancelUpload(JNIEnv *env, jclass cls,
        jstring message_id)
{
    char *id = copy_string(env, message_id);
    jobject connection = NULL;
    pthread_mutex_lock(&lock);
    struct upload *u = find_upload(id);
    if (u == NULL) {
        add_upload(id, CANCELLED);
    } else if (u->state == UPLOADING) {
        u->cancel = 1;
        if (u->connection) {
            connection = (*env)->NewLocalRef(env, u->connection);
        }
    }
    pthread_mutex_unlock(&lock);
    if (connection) {
        jclass connection_class = (*env)->GetObjectClass(env, connection);
        (*env)->CallVoidMethod(env, connection, (*env)->GetMethodID(env, connection_class, "disconnect", "()V"));
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, connection_class);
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
    int stream = playback_stream;
    pthread_cond_broadcast(&play_cond);
    pthread_mutex_unlock(&lock);

    notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_DOWNLOAD_REQUESTED);
    notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_DOWNLOAD_STARTED);
    notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_DOWNLOAD_FINISHED);
    audio_focus(env, cls, stream);
    notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_STARTED);

    pthread_mutex_lock(&lock);
    double left = PLAY_SECONDS;
    while (generation == play_generation && !play_stop && left > 0) {
        if (play_paused) {
            pthread_cond_wait(&play_cond, &lock);
            continue;
        }
        double start = now();
        struct timespec deadline;
        clock_gettime(CLOCK_REALTIME, &deadline);
        long nanoseconds = deadline.tv_nsec + (long) (left * 1e9);
        deadline.tv_sec += nanoseconds / 1000000000L;
        deadline.tv_nsec = nanoseconds % 1000000000L;
        pthread_cond_timedwait(&play_cond, &lock, &deadline);
        left -= now() - start;
    }
    int current = generation == play_generation;
    if (current) {
        play_active = 0;
        play_paused = 0;
    }
    pthread_mutex_unlock(&lock);

    if (current) {
        audio_focus(env, cls, -1);
        notify_event(env, cls, "notifyPlayerEvent", id, PLAYER_FINISHED);
    }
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

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_connectNativeOptimisticReceiver(JNIEnv *env,
        jclass cls)
{
    notify_plain(env, cls, "notifyOptimisticReceiverDidBeginConnecting");
    pthread_mutex_lock(&lock);
    receiver_connected = 1;
    pthread_mutex_unlock(&lock);
    notify_plain(env, cls, "notifyOptimisticReceiverDidConnect");
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_disconnectNativeOptimisticReceiver(JNIEnv *env,
        jclass cls)
{
    notify_plain(env, cls, "notifyOptimisticReceiverDidBeginDisconnecting");
    pthread_mutex_lock(&lock);
    receiver_connected = 0;
    replace(&stream_message_id, NULL);
    stream_bytes = 0;
    pthread_mutex_unlock(&lock);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "notifyOptimisticReceiverDidDisconnect", "(I)V");
    (*env)->CallStaticVoidMethod(env, cls, m, 0);
    clear_exception(env);
}

/*
 * A ping is the text "ping" or a JSON object whose "event" is "ping" (or ends in ":ping"), in
 * any letter case. It is answered, while connected, with {"event":"pong","data":"{}"}. Other
 * commands have no pre-stream server here to go to.
 */
JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_sendOptimisticReceiverCommand(JNIEnv *env,
        jclass cls, jstring command)
{
    char *text = copy_string(env, command);
    char *event = text ? json_string(text, "event") : NULL;
    const char *name = event ? event : text;
    size_t length = name ? strlen(name) : 0;
    int ping = length >= 4 && strcasecmp(name + length - 4, "ping") == 0
            && (length == 4 || name[length - 5] == ':');
    pthread_mutex_lock(&lock);
    int connected = receiver_connected;
    pthread_mutex_unlock(&lock);
    if (ping && connected) {
        jmethodID m = (*env)->GetStaticMethodID(env, cls, "notifyOptimisticReceiverDidReceiveMessage",
                "(Ljava/lang/String;)V");
        jstring pong = (*env)->NewStringUTF(env, "{\"event\":\"pong\",\"data\":\"{}\"}");
        (*env)->CallStaticVoidMethod(env, cls, m, pong);
        (*env)->DeleteLocalRef(env, pong);
        clear_exception(env);
    }
    free(event);
    free(text);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didStartReceivingOptimisticMessageData(
        JNIEnv *env, jclass cls, jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    replace(&stream_message_id, id);
    stream_bytes = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didReceiveOptimisticMessageData(JNIEnv *env,
        jclass cls, jstring message_id, jbyteArray data, jint length)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    if (stream_message_id && strcmp(stream_message_id, id) == 0) {
        stream_bytes += length;
    }
    pthread_mutex_unlock(&lock);
    free(id);
}

JNIEXPORT void JNICALL Java_io_wellanor_wellanorSdk_WellaNorClient_didFinishReceivingOptimisticMessageData(
        JNIEnv *env, jclass cls, jstring message_id)
{
    char *id = copy_string(env, message_id);
    pthread_mutex_lock(&lock);
    if (stream_message_id && strcmp(stream_message_id, id) == 0) {
        replace(&stream_message_id, NULL);
        stream_bytes = 0;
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
