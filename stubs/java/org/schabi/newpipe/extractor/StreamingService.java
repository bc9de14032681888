// Stand-in for NewPipeExtractor's StreamingService (the video site's service): the link handler
// factories, the suggestion extractor and the kiosk list the app reads from it.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.LinkHandlerFactory;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.suggestion.SuggestionExtractor;

public class StreamingService {
    private final LinkHandlerFactory streamLH = new LinkHandlerFactory();
    private final SearchQueryHandlerFactory searchQH = new SearchQueryHandlerFactory();
    private final SuggestionExtractor suggestions = new SuggestionExtractor();
    private final KioskList kiosks = new KioskList();

    public LinkHandlerFactory getStreamLHFactory() { return streamLH; }

    public SearchQueryHandlerFactory getSearchQHFactory() { return searchQH; }

    public SuggestionExtractor getSuggestionExtractor() { return suggestions; }

    public KioskList getKioskList() { return kiosks; }
}
