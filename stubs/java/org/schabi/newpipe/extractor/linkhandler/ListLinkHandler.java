// Stand-in for NewPipeExtractor's linkhandler.ListLinkHandler: the site's URL of a list (kiosk,
// search, channel tab) with its content filters.
package org.schabi.newpipe.extractor.linkhandler;

import java.io.Serializable;
import java.util.List;

public class ListLinkHandler implements Serializable {
    private final String url;
    private final String id;
    private final List<String> contentFilters;
    private final String sortFilter;

    public ListLinkHandler(String url, String id, List<String> contentFilters, String sortFilter) {
        this.url = url;
        this.id = id;
        this.contentFilters = contentFilters;
        this.sortFilter = sortFilter;
    }

    public String getUrl() { return url; }

    public String getId() { return id; }

    public List<String> getContentFilters() { return contentFilters; }

    public String getSortFilter() { return sortFilter; }
}
