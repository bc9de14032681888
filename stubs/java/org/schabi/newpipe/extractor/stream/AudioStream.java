// Stand-in for NewPipeExtractor's stream.AudioStream: a sound-only stream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class AudioStream extends Stream {
    private final int averageBitrate;
    private final int bitrate;
    private final String codec;
    private final AudioTrackType audioTrackType;

    /**
     * Read from a JSON object; NewPipeExtractor makes AudioStream through its Builder instead.
     */
    public AudioStream(JSONObject o) {
        super(o);
        averageBitrate = o.optInt("averageBitrate", -1);
        bitrate = o.optInt("bitrate", -1);
        codec = o.optString("codec", null);
        audioTrackType = o.has("audioTrackType") ? AudioTrackType.of(o.optString("audioTrackType"), null) : null;
    }

    /** kbps. */
    public int getAverageBitrate() { return averageBitrate; }

    /** bps. */
    public int getBitrate() { return bitrate; }

    public String getCodec() { return codec; }

    public AudioTrackType getAudioTrackType() { return audioTrackType; }
}
