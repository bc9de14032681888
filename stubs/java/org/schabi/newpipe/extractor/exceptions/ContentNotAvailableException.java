// Stand-in for NewPipeExtractor's exceptions.ContentNotAvailableException: the site has no such
// video, channel, playlist or list.
package org.schabi.newpipe.extractor.exceptions;

public class ContentNotAvailableException extends ParsingException {
    public ContentNotAvailableException(String message) { super(message); }
}
