/*
 * Holds the app credentials given to the constructor, plus two flags that stay false unless set.
 * The endpoint getters store nothing; each call reads a JVM system property, falling back to a
 * fixed default.
 */
package io.wellanor.wellanorSdk;

public class WellaNorConfiguration {

    public String appId;
    public String appKey;
    public String appSecret;
    public String subdomain;
    public boolean isAudioPreStreamEnabled;
    public boolean noPersistentSession;

    public WellaNorConfiguration(String appId, String appKey, String appSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public String getServerUrl() {
        return System.getProperty("wellanor.serverUrl", "https://api.wellanor.io");
    }

    public String getQuicServerUrl() {
        return System.getProperty("wellanor.quicServerUrl", "https://quic.wellanor.io");
    }

    /**
     * Unlike the two URL getters, this one returns host and port without a scheme.
     */
    public String getRealtimeHost() {
        return System.getProperty("wellanor.realtimeHost", "realtime.wellanor.io:443");
    }
}
