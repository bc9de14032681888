// Stand-in for NewPipeExtractor's search query handler factory: a query and its filter ("all",
// "videos", "channels", "playlists") become the site's /results URL.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        String sp = contentFilters.isEmpty() ? "all" : contentFilters.get(0);
        String url = YoutubeSite.BASE + "/results?search_query=" + YoutubeSite.encode(query)
            + "&sp=" + YoutubeSite.encode(sp);
        return new SearchQueryHandler(url, query, contentFilters, sortFilter);
    }
}
