// A small working replacement for the dispatch company's backend, which can't be had here: starts it on http
// (port 80) and https (port 443) of localhost, with the same answers on both. Tests start it in-process; main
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
    private static HttpServer http;
    private static HttpsServer https;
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

            http = HttpServer.create(new InetSocketAddress(localhost, Integer.getInteger("stubserver.httpPort", 80)), 0);
            https = HttpsServer.create(new InetSocketAddress(localhost, Integer.getInteger("stubserver.httpsPort", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[]{http, https}) {
                dispatch.mount(server);
                server.setExecutor(executor);
                server.start();
            }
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
        if (executor != null) {
            executor.shutdownNow();
        }
        http = null;
        https = null;
        executor = null;
    }

    /** Back to the seed's state. */
    public static synchronized void reset() {
        try {
            state.load(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DispatchState state() {
        return state;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty("stubserver.keystore", "target/localhost.jks"));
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
                + " and https://localhost:" + https.getAddress().getPort());
        Thread.currentThread().join();
    }
}
