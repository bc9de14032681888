// Stand-in for NewPipeExtractor's stream.DeliveryMethod: how a stream is delivered.
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod {
    PROGRESSIVE_HTTP, DASH, HLS, SS, TORRENT;

    /** The constant the site names, or [fallback]. */
    public static DeliveryMethod of(String s, DeliveryMethod fallback) {
        for (DeliveryMethod t : values()) if (t.name().equalsIgnoreCase(s)) return t;
        return fallback;
    }
}
