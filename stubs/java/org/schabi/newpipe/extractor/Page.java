// Stand-in for NewPipeExtractor's Page: the cursor of the next page of a list, i.e. the site's URL
// of that page (the list's URL with the site's continuation token).
package org.schabi.newpipe.extractor;

import java.io.Serializable;

public class Page implements Serializable {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public Page(String url) { this(url, null); }

    public String getUrl() { return url; }

    public String getId() { return id; }

    public static boolean isValid(Page page) {
        return page != null && page.url != null && !page.url.isEmpty();
    }
}
