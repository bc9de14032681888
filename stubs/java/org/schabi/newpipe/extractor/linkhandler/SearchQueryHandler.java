// Stand-in for NewPipeExtractor's linkhandler.SearchQueryHandler: the site's URL of one search.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String url, String query, List<String> contentFilters, String sortFilter) {
        super(url, query, contentFilters, sortFilter);
    }

    public String getSearchString() { return getId(); }
}
