// Stand-in for NewPipeExtractor's services.youtube.ItagItem: the site's format number of a stream
// and the byte length it gives for it.
package org.schabi.newpipe.extractor.services.youtube;

import java.io.Serializable;

public class ItagItem implements Serializable {
    private final int id;
    private final long contentLength;

    public ItagItem(int id, long contentLength) {
        this.id = id;
        this.contentLength = contentLength;
    }

    public int getId() { return id; }

    public long getContentLength() { return contentLength; }
}
