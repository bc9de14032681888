// Stand-in for NewPipeExtractor's linkhandler.ListLinkHandlerFactory, as the kiosk list hands it out:
// the site's URL of a kiosk from its id (the site answers 404 for an id it has no list for).
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class ListLinkHandlerFactory {
    public ListLinkHandler fromId(String id) {
        return new ListLinkHandler(YoutubeSite.BASE + "/feed/trending?bp=" + YoutubeSite.encode(id), id, List.of(), "");
    }
}
