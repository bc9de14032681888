// Stand-in for NewPipeExtractor's channel.tabs.ChannelTabInfo: one page of a channel tab (its
// videos, its live streams) from the site.
package org.schabi.newpipe.extractor.channel.tabs;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class ChannelTabInfo {
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private ChannelTabInfo(String url, JSONObject o) {
        relatedItems = YoutubeSite.items(o);
        nextPage = YoutubeSite.nextPage(url, o);
    }

    /**
     * The service argument is not read: the tab's URL is fetched straight from the site, while the
     * library asks the service for a tab extractor.
     */
    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab) throws ExtractionException {
        return new ChannelTabInfo(tab.getUrl(), YoutubeSite.fetch(tab.getUrl()));
    }

    /** Without a page, the tab's first page. */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
            throws ExtractionException {
        String url = Page.isValid(page) ? page.getUrl() : tab.getUrl();
        JSONObject o = YoutubeSite.fetch(url);
        return new InfoItemsPage<>(YoutubeSite.items(o), YoutubeSite.nextPage(url, o));
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
