// Stand-in for NewPipeExtractor's downloader.Downloader: the HTTP bridge the app implements
// (com.ixdadex.app.data.NewPipeDownloader); the extractor sends every request to the site through it.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, Map.of(), null, NewPipe.getPreferredLocalization()));
    }

    public Response get(String url, Map<String, List<String>> headers) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, headers, null, NewPipe.getPreferredLocalization()));
    }

    public Response post(String url, Map<String, List<String>> headers, byte[] body)
            throws IOException, ReCaptchaException {
        return execute(new Request("POST", url, headers, body, NewPipe.getPreferredLocalization()));
    }
}
