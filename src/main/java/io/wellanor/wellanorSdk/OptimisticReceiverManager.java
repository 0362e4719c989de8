package io.wellanor.wellanorSdk;

/**
 * Runs the pre-stream receiver while pre-streaming is on, and reconnects it when the transport
 * changes so that the new one is used.
 */
final class OptimisticReceiverManager implements ProtocolManager.Listener {

    volatile OptimisticReceiver receiver;
    private final WellaNorClient mClient;

    OptimisticReceiverManager(WellaNorClient client) {
        mClient = client;
    }

    void start() {
        if (receiver != null) {
            return;
        }
        mClient.getProtocolManager().start();
        OptimisticReceiver started = new PreStreamReceiver(this);
        receiver = started;
        started.connect();
    }

    void stop() {
        OptimisticReceiver current = receiver;
        if (current == null) {
            return;
        }
        receiver = null;
        current.disconnect();
    }

    @Override
    public void onProtocolChanged(Protocol protocol) {
        OptimisticReceiver current = receiver;
        if (current != null) {
            current.reconnect();
        }
    }
}
