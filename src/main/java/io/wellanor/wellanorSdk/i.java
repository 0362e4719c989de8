package io.wellanor.wellanorSdk;

/**
 * Runs the pre-stream receiver a while pre-streaming is on, and reconnects it when the transport
 * changes so that the new one is used.
 */
final class i implements k.a {

    volatile h a;
    private final WellaNorClient d;

    i(WellaNorClient client) {
        d = client;
    }

    void b() {
        if (a != null) {
            return;
        }
        d.getProtocolManager().b();
        h receiver = new g(this);
        a = receiver;
        receiver.e();
    }

    void c() {
        h receiver = a;
        if (receiver == null) {
            return;
        }
        a = null;
        receiver.f();
    }

    @Override
    public void a(m protocol) {
        h receiver = a;
        if (receiver != null) {
            receiver.j();
        }
    }
}
