// Stand-in for NewPipeExtractor's stream.Description: a video's description text and its kind.
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;

/**
 * A null content stays null here; NewPipeExtractor stores an empty string instead.
 */
public class Description implements Serializable {
    public static final int HTML = 1;
    public static final int MARKDOWN = 2;
    public static final int PLAIN_TEXT = 3;

    private final String content;
    private final int type;

    public Description(String content, int type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() { return content; }

    public int getType() { return type; }
}
