// Stand-in for NewPipeExtractor's kiosk.KioskInfo: one page of a kiosk (trending list) from the site.
package org.schabi.newpipe.extractor.kiosk;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class KioskInfo {
    private final String name;
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private KioskInfo(String url, JSONObject o) {
        name = o.optString("title");
        relatedItems = YoutubeSite.items(o);
        nextPage = YoutubeSite.nextPage(url, o);
    }

    public static KioskInfo getInfo(StreamingService service, String url) throws ExtractionException {
        return new KioskInfo(url, YoutubeSite.fetch(url));
    }

    /**
     * The service and url arguments are not read here: only the page's own URL is fetched, while
     * the library builds a kiosk extractor from them.
     */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, String url, Page page)
            throws ExtractionException {
        JSONObject o = YoutubeSite.fetch(page.getUrl());
        return new InfoItemsPage<>(YoutubeSite.items(o), YoutubeSite.nextPage(page.getUrl(), o));
    }

    public String getName() { return name; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
