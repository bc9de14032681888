// Stand-in for NewPipeExtractor's playlist.PlaylistInfo: a playlist's head and first page of videos
// from the site (/playlist?list=ID).
package org.schabi.newpipe.extractor.playlist;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class PlaylistInfo {
    private final String name;
    private final String uploaderName;
    private final List<Image> thumbnails;
    private final long streamCount;
    private final List<StreamInfoItem> relatedItems;
    private final Page nextPage;

    private PlaylistInfo(String url, JSONObject o) {
        name = o.optString("name");
        uploaderName = o.optString("uploaderName");
        thumbnails = Image.listOf(o.optJSONArray("thumbnails"));
        streamCount = o.optLong("streamCount", -1);
        relatedItems = YoutubeSite.streams(o);
        nextPage = YoutubeSite.nextPage(url, o);
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws ExtractionException {
        return new PlaylistInfo(url, YoutubeSite.fetch(url));
    }

    /**
     * The service and url arguments are not read here: only the page's own URL is fetched, while
     * the library builds a playlist extractor from the service and url.
     */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws ExtractionException {
        JSONObject o = YoutubeSite.fetch(page.getUrl());
        return new InfoItemsPage<>(YoutubeSite.streams(o), YoutubeSite.nextPage(page.getUrl(), o));
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public List<Image> getThumbnails() { return thumbnails; }

    public long getStreamCount() { return streamCount; }

    public List<StreamInfoItem> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
