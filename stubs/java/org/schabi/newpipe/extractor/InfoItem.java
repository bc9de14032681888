// Stand-in for NewPipeExtractor's InfoItem: one entry of a list (video, channel or playlist).
package org.schabi.newpipe.extractor;

import java.io.Serializable;
import java.util.List;
import org.json.JSONObject;

public abstract class InfoItem implements Serializable {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(JSONObject o) {
        url = o.optString("url");
        name = o.optString("name");
        thumbnails = Image.listOf(o.optJSONArray("thumbnails"));
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }
}
