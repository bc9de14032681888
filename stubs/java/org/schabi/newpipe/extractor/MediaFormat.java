// Stand-in for NewPipeExtractor's MediaFormat: the containers the site's streams and subtitles use.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("MPEG-4", "mp4", "video/mp4"),
    WEBM("WebM", "webm", "video/webm"),
    M4A("m4a", "m4a", "audio/mp4"),
    WEBMA("WebM", "webm", "audio/webm"),
    WEBMA_OPUS("WebM Opus", "webm", "audio/webm"),
    VTT("WebVTT", "vtt", "text/vtt");

    private final String name;
    private final String suffix;
    private final String mimeType;

    MediaFormat(String name, String suffix, String mimeType) {
        this.name = name;
        this.suffix = suffix;
        this.mimeType = mimeType;
    }

    public String getName() { return name; }

    public String getSuffix() { return suffix; }

    public String getMimeType() { return mimeType; }

    /** The format the site names (the constant's name), or null. */
    public static MediaFormat of(String s) {
        for (MediaFormat f : values()) if (f.name().equalsIgnoreCase(s)) return f;
        return null;
    }
}
