// Stand-in for NewPipeExtractor's stream.StreamInfo: everything about one video from the site's
// watch page (/watch?v=ID): details, description, chapters, subtitles, related videos and streams.
package org.schabi.newpipe.extractor.stream;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class StreamInfo {
    private final String id;
    private final String url;
    private final String name;
    private final String uploaderName;
    private final String uploaderUrl;
    private final List<Image> uploaderAvatars;
    private final boolean uploaderVerified;
    private final long uploaderSubscriberCount;
    private final long duration;
    private final long viewCount;
    private final long likeCount;
    private final String textualUploadDate;
    private final DateWrapper uploadDate;
    private final List<Image> thumbnails;
    private final StreamType streamType;
    private final boolean shortFormContent;
    private final Description description;
    private final String category;
    private final String hlsUrl;
    private final List<StreamSegment> streamSegments = new ArrayList<>();
    private final List<SubtitlesStream> subtitles = new ArrayList<>();
    private final List<InfoItem> relatedItems;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    /**
     * Fills every field from the site's JSON in one go; NewPipeExtractor's StreamInfo is instead
     * filled by setters from a StreamExtractor.
     */
    private StreamInfo(String url, JSONObject o) {
        // getUrl gives the URL exactly as passed, where in NewPipeExtractor it is the normalized
        // link and the passed one is getOriginalUrl.
        this.url = url;
        id = o.optString("id");
        name = o.optString("name");
        uploaderName = o.optString("uploaderName");
        uploaderUrl = o.optString("uploaderUrl", null);
        uploaderAvatars = Image.listOf(o.optJSONArray("uploaderAvatars"));
        uploaderVerified = o.optBoolean("uploaderVerified");
        uploaderSubscriberCount = o.optLong("uploaderSubscriberCount", -1);
        duration = o.optLong("duration", 0);
        viewCount = o.optLong("viewCount", -1);
        likeCount = o.optLong("likeCount", -1);
        textualUploadDate = o.optString("textualUploadDate", null);
        uploadDate = DateWrapper.parse(o.optString("uploadDate", null));
        thumbnails = Image.listOf(o.optJSONArray("thumbnails"));
        streamType = StreamType.of(o.optString("streamType"), StreamType.VIDEO_STREAM);
        shortFormContent = o.optBoolean("short");
        JSONObject d = o.optJSONObject("description");
        description = new Description(d == null ? "" : d.optString("content"),
            d == null ? Description.PLAIN_TEXT : d.optInt("type", Description.PLAIN_TEXT));
        category = o.optString("category");
        hlsUrl = o.optString("hlsUrl");
        JSONArray a = o.optJSONArray("segments");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            streamSegments.add(new StreamSegment(s.optString("title"), s.optInt("startTimeSeconds"),
                s.optString("previewUrl", null)));
        }
        a = o.optJSONArray("subtitles");
        for (int i = 0; a != null && i < a.length(); i++) subtitles.add(new SubtitlesStream(a.optJSONObject(i)));
        relatedItems = YoutubeSite.items(o.optJSONArray("related"));
        a = o.optJSONArray("videoStreams");
        for (int i = 0; a != null && i < a.length(); i++) videoStreams.add(new VideoStream(a.optJSONObject(i), false));
        a = o.optJSONArray("videoOnlyStreams");
        for (int i = 0; a != null && i < a.length(); i++) videoOnlyStreams.add(new VideoStream(a.optJSONObject(i), true));
        a = o.optJSONArray("audioStreams");
        for (int i = 0; a != null && i < a.length(); i++) audioStreams.add(new AudioStream(a.optJSONObject(i)));
    }

    /** The video of a watch link; an id the site doesn't know fails with ContentNotAvailableException. */
    public static StreamInfo getInfo(StreamingService service, String url) throws ExtractionException {
        // The signature declares only ExtractionException, where NewPipeExtractor's getInfo also
        // declares IOException.
        String id = service.getStreamLHFactory().getId(url);
        return new StreamInfo(url, YoutubeSite.fetch(service.getStreamLHFactory().getUrl(id)));
    }

    public String getId() { return id; }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public String getUploaderUrl() { return uploaderUrl; }

    public List<Image> getUploaderAvatars() { return uploaderAvatars; }

    public boolean isUploaderVerified() { return uploaderVerified; }

    public long getUploaderSubscriberCount() { return uploaderSubscriberCount; }

    /** Seconds. */
    public long getDuration() { return duration; }

    public long getViewCount() { return viewCount; }

    public long getLikeCount() { return likeCount; }

    public String getTextualUploadDate() { return textualUploadDate; }

    public DateWrapper getUploadDate() { return uploadDate; }

    public List<Image> getThumbnails() { return thumbnails; }

    public StreamType getStreamType() { return streamType; }

    public boolean isShortFormContent() { return shortFormContent; }

    public Description getDescription() { return description; }

    public String getCategory() { return category; }

    public String getHlsUrl() { return hlsUrl; }

    public List<StreamSegment> getStreamSegments() { return streamSegments; }

    public List<SubtitlesStream> getSubtitles() { return subtitles; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
