// Stand-in for NewPipeExtractor's stream.StreamInfoItem: a video entry of a list.
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.localization.DateWrapper;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String uploaderUrl;
    private final List<Image> uploaderAvatars;
    private final boolean uploaderVerified;
    private final long duration;
    private final long viewCount;
    private final String textualUploadDate;
    private final DateWrapper uploadDate;
    private final StreamType streamType;
    private final boolean shortFormContent;

    /**
     * Built from one item of a list answer; NewPipeExtractor's StreamInfoItem constructor takes
     * service id, url, name and stream type, and the other fields come through setters.
     */
    public StreamInfoItem(JSONObject o) {
        super(o);
        uploaderName = o.optString("uploaderName");
        uploaderUrl = o.optString("uploaderUrl", null);
        uploaderAvatars = Image.listOf(o.optJSONArray("uploaderAvatars"));
        uploaderVerified = o.optBoolean("uploaderVerified");
        duration = o.optLong("duration", -1);
        viewCount = o.optLong("viewCount", -1);
        textualUploadDate = o.optString("textualUploadDate", null);
        uploadDate = DateWrapper.parse(o.optString("uploadDate", null));
        streamType = StreamType.of(o.optString("streamType"), StreamType.VIDEO_STREAM);
        shortFormContent = o.optBoolean("short");
    }

    public String getUploaderName() { return uploaderName; }

    public String getUploaderUrl() { return uploaderUrl; }

    public List<Image> getUploaderAvatars() { return uploaderAvatars; }

    public boolean isUploaderVerified() { return uploaderVerified; }

    public long getDuration() { return duration; }

    public long getViewCount() { return viewCount; }

    public String getTextualUploadDate() { return textualUploadDate; }

    public DateWrapper getUploadDate() { return uploadDate; }

    public StreamType getStreamType() { return streamType; }

    public boolean isShortFormContent() { return shortFormContent; }
}
