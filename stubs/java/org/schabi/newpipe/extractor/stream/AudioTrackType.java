// Stand-in for NewPipeExtractor's stream.AudioTrackType: which audio track a stream carries (original or dubbed).
package org.schabi.newpipe.extractor.stream;

public enum AudioTrackType {
    ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY;

    /** The constant the site names, or [fallback]. */
    public static AudioTrackType of(String s, AudioTrackType fallback) {
        for (AudioTrackType t : values()) if (t.name().equalsIgnoreCase(s)) return t;
        return fallback;
    }
}
