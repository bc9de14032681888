// Stand-in for NewPipeExtractor's exceptions.ReCaptchaException: the site asks for a captcha
// (HTTP 429) instead of answering.
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends ExtractionException {
    private final String url;

    public ReCaptchaException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() { return url; }
}
