package io.wellanor.wellanorSdk;

/**
 * Transport for voice media: d is the TCP fallback, e is QUIC.
 */
enum Protocol {
    d,
    e
}
