// Stand-in for NewPipeExtractor's stream.StreamSegment: one chapter of a video.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

public class StreamSegment implements Serializable {
    private final String title;
    private final int startTimeSeconds;
    private final String previewUrl;

    /**
     * NewPipeExtractor's constructor lacks previewUrl; setPreviewUrl sets it there.
     */
    public StreamSegment(String title, int startTimeSeconds, String previewUrl) {
        this.title = title;
        this.startTimeSeconds = startTimeSeconds;
        this.previewUrl = previewUrl;
    }

    public String getTitle() { return title; }

    public int getStartTimeSeconds() { return startTimeSeconds; }

    public String getPreviewUrl() { return previewUrl; }
}
