// Stand-in for NewPipeExtractor's playlist.PlaylistInfoItem: a playlist entry of a list.
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    /**
     * The library's constructor takes a service id, URL and name instead of a JSON entry.
     */
    public PlaylistInfoItem(JSONObject o) {
        super(o);
        uploaderName = o.optString("uploaderName");
        streamCount = o.optLong("streamCount", -1);
    }

    public String getUploaderName() { return uploaderName; }

    public long getStreamCount() { return streamCount; }
}
