// Stand-in for NewPipeExtractor's stream.Stream: one media stream of a video as the site lists it
// (URL, container, delivery, the site's format number and byte length).
package org.schabi.newpipe.extractor.stream;

import java.io.Serializable;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public abstract class Stream implements Serializable {
    private final String content;
    private final MediaFormat format;
    private final DeliveryMethod deliveryMethod;
    private final ItagItem itagItem;

    protected Stream(JSONObject o) {
        content = o.optString("url");
        format = MediaFormat.of(o.optString("format"));
        deliveryMethod = DeliveryMethod.of(o.optString("deliveryMethod"), DeliveryMethod.PROGRESSIVE_HTTP);
        itagItem = new ItagItem(o.optInt("itag", -1), o.optLong("contentLength", -1));
    }

    public String getContent() { return content; }

    public boolean isUrl() { return content.startsWith("http"); }

    public MediaFormat getFormat() { return format; }

    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }

    public ItagItem getItagItem() { return itagItem; }
}
