// Stand-in for NewPipeExtractor's exceptions.ParsingException: a link or an answer that can't be parsed.
package org.schabi.newpipe.extractor.exceptions;

public class ParsingException extends ExtractionException {
    public ParsingException(String message) { super(message); }

    public ParsingException(String message, Throwable cause) { super(message, cause); }
}
