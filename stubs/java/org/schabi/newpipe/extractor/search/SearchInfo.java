// Stand-in for NewPipeExtractor's search.SearchInfo: one page of the site's search results.
package org.schabi.newpipe.extractor.search;

import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class SearchInfo {
    private final String searchString;
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private SearchInfo(SearchQueryHandler qh, JSONObject o) {
        searchString = qh.getSearchString();
        relatedItems = YoutubeSite.items(o);
        nextPage = YoutubeSite.nextPage(qh.getUrl(), o);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler qh) throws ExtractionException {
        return new SearchInfo(qh, YoutubeSite.fetch(qh.getUrl()));
    }

    /**
     * The service and query handler are not read here: only the page's own URL is fetched, while
     * the library builds a search extractor from them.
     */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler qh, Page page)
            throws ExtractionException {
        JSONObject o = YoutubeSite.fetch(page.getUrl());
        return new InfoItemsPage<>(YoutubeSite.items(o), YoutubeSite.nextPage(page.getUrl(), o));
    }

    public String getSearchString() { return searchString; }

    public List<InfoItem> getRelatedItems() { return relatedItems; }

    public Page getNextPage() { return nextPage; }
}
