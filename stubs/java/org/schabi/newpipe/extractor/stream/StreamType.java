// Stand-in for NewPipeExtractor's stream.StreamType: the kind of stream an entry is.
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM, POST_LIVE_STREAM, POST_LIVE_AUDIO_STREAM, NONE;

    /** The constant the site names, or [fallback]. */
    public static StreamType of(String s, StreamType fallback) {
        for (StreamType t : values()) if (t.name().equalsIgnoreCase(s)) return t;
        return fallback;
    }
}
