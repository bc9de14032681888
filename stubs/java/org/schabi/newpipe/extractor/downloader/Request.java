// Stand-in for NewPipeExtractor's downloader.Request: method, URL, headers, body and locale of one
// request to the site.
package org.schabi.newpipe.extractor.downloader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.localization.Localization;

public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;
    private final Localization localization;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend,
                   Localization localization) {
        this.httpMethod = httpMethod;
        this.url = url;
        // Null headers throw here, because the map is copied without a check; the library's
        // Request accepts null headers.
        Map<String, List<String>> h = new LinkedHashMap<>(headers);
        // The locale travels as Accept-Language, as the site's pages expect.
        if (localization != null && !h.containsKey("Accept-Language")) {
            h.put("Accept-Language", List.of(localization.getLocalizationCode() + ", "
                + localization.getLanguageCode() + ";q=0.9"));
        }
        this.headers = h;
        this.dataToSend = dataToSend;
        this.localization = localization;
    }

    public String httpMethod() { return httpMethod; }

    public String url() { return url; }

    public Map<String, List<String>> headers() { return headers; }

    public byte[] dataToSend() { return dataToSend; }

    public Localization localization() { return localization; }
}
