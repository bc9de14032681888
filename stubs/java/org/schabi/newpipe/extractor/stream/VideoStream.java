// Stand-in for NewPipeExtractor's stream.VideoStream: a picture stream (with or without sound).
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class VideoStream extends Stream {
    private final int width;
    private final int height;
    private final String codec;
    private final int bitrate;
    private final int fps;
    private final boolean videoOnly;

    public VideoStream(JSONObject o, boolean videoOnly) {
        super(o);
        width = o.optInt("width", -1);
        height = o.optInt("height", -1);
        codec = o.optString("codec", null);
        bitrate = o.optInt("bitrate", -1);
        fps = o.optInt("fps", -1);
        this.videoOnly = videoOnly;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public String getCodec() { return codec; }

    public int getBitrate() { return bitrate; }

    public int getFps() { return fps; }

    public boolean isVideoOnly() { return videoOnly; }

    /**
     * Built from height only, so there is no fps suffix like NewPipeExtractor's "720p60", and a
     * missing height gives "-1p".
     */
    public String getResolution() { return height + "p"; }
}
