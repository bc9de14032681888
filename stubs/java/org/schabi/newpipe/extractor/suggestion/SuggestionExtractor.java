// Stand-in for NewPipeExtractor's suggestion.SuggestionExtractor: the site's search completions
// (/complete/search?q=..., answered as {"suggestions": [...]}).
package org.schabi.newpipe.extractor.suggestion;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

/**
 * Concrete and service-free here; NewPipeExtractor's SuggestionExtractor is abstract, built per
 * service.
 */
public class SuggestionExtractor {
    public List<String> suggestionList(String query) throws ExtractionException {
        JSONArray a = YoutubeSite.fetch(YoutubeSite.BASE + "/complete/search?q=" + YoutubeSite.encode(query))
            .optJSONArray("suggestions");
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
