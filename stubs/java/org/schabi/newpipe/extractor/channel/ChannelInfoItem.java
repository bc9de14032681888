// Stand-in for NewPipeExtractor's channel.ChannelInfoItem: a channel entry of a list.
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    private final long subscriberCount;
    private final long streamCount;
    private final boolean verified;

    /**
     * Built from one JSON entry of the site here; the library's constructor takes a service id,
     * URL and name.
     */
    public ChannelInfoItem(JSONObject o) {
        super(o);
        subscriberCount = o.optLong("subscriberCount", -1);
        streamCount = o.optLong("streamCount", -1);
        verified = o.optBoolean("verified");
    }

    public long getSubscriberCount() { return subscriberCount; }

    public long getStreamCount() { return streamCount; }

    public boolean isVerified() { return verified; }
}
