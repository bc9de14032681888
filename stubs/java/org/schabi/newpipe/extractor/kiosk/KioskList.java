// Stand-in for NewPipeExtractor's kiosk.KioskList: hands out the link factory of a kiosk id
// ("Trending", "trending_music", "live", ...); the site says which ids it has lists for.
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.linkhandler.ListLinkHandlerFactory;

public class KioskList {
    private final ListLinkHandlerFactory factory = new ListLinkHandlerFactory();

    public ListLinkHandlerFactory getListLinkHandlerFactoryByType(String id) { return factory; }
}
