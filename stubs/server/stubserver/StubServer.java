// A small working replacement for the dispatch company's backend and the voice service, which can't be had here:
// starts the backend on http (port 80) and https (port 443) of localhost, with the same answers on both, and the
// voice service's REST API (http, port 8090) and realtime WebSocket (port 8091). Tests start it in-process; main
// runs it alone.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static final DispatchState state = new DispatchState();
    private static final VoiceState voice = new VoiceState();
    private static HttpServer http;
    private static HttpsServer https;
    private static HttpServer voiceHttp;
    private static VoiceRealtime realtime;
    private static ExecutorService executor;

    /** Loads the seed again and, unless already running, binds the ports. */
    public static synchronized void start() {
        try {
            reset();
            if (http != null) {
                return;
            }
            InetAddress localhost = InetAddress.getLoopbackAddress();
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stubserver");
                thread.setDaemon(true);
                return thread;
            });
            DispatchBackend dispatch = new DispatchBackend(state);

            http = HttpServer.create(new InetSocketAddress(localhost, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(localhost, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                dispatch.mount(server);
                server.setExecutor(executor);
                server.start();
            }
            realtime = new VoiceRealtime(new InetSocketAddress(localhost, 8091), voice);
            realtime.start();
            voiceHttp = HttpServer.create(new InetSocketAddress(localhost, 8090), 0);
            voiceHttp.createContext("/", new VoiceApi(voice, realtime));
            voiceHttp.setExecutor(executor);
            voiceHttp.start();
        } catch (IOException | GeneralSecurityException e) {
            stop();
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (voiceHttp != null) {
            voiceHttp.stop(0);
        }
        if (realtime != null) {
            try {
                realtime.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        http = null;
        https = null;
        voiceHttp = null;
        realtime = null;
        executor = null;
    }

    /** Back to the seed's state. */
    public static synchronized void reset() {
        try {
            Path seed = Paths.get("stubs/server/seed.json");
            state.load(seed);
            voice.load(seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DispatchState state() {
        return state;
    }

    public static VoiceState voice() {
        return voice;
    }

    public static VoiceRealtime realtime() {
        return realtime;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File("target/localhost.jks");
        KeyStore keyStore = KeyStore.getInstance(file, KEYSTORE_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server: dispatch backend on http://localhost:" + http.getAddress().getPort()
                + " and https://localhost:" + https.getAddress().getPort() + "; voice service on http://localhost:"
                + voiceHttp.getAddress().getPort() + " and ws://localhost:" + realtime.getPort());
        Thread.currentThread().join();
    }
}
