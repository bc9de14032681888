// Stand-in for NewPipeExtractor's channel.ChannelInfo: a channel's head and the links of its tabs,
// from the site's channel page.
package org.schabi.newpipe.extractor.channel;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class ChannelInfo {
    private final String url;
    private final String name;
    private final List<Image> avatars;
    private final List<Image> banners;
    private final long subscriberCount;
    private final boolean verified;
    private final String description;
    private final List<ListLinkHandler> tabs = new ArrayList<>();

    private ChannelInfo(String url, JSONObject o) {
        this.url = url;
        name = o.optString("name");
        avatars = Image.listOf(o.optJSONArray("avatars"));
        banners = Image.listOf(o.optJSONArray("banners"));
        subscriberCount = o.optLong("subscriberCount", -1);
        verified = o.optBoolean("verified");
        description = o.optString("description");
        JSONArray t = o.optJSONArray("tabs");
        if (t != null) {
            for (int i = 0; i < t.length(); i++) {
                JSONObject tab = t.optJSONObject(i);
                String filter = tab.optString("filter");
                tabs.add(new ListLinkHandler(tab.optString("url"), filter, List.of(filter), ""));
            }
        }
    }

    /**
     * The service argument is not read here: the channel page's JSON is fetched straight from the
     * site, while the library's getInfo goes through the service's channel extractor.
     */
    public static ChannelInfo getInfo(StreamingService service, String url) throws ExtractionException {
        return new ChannelInfo(url, YoutubeSite.fetch(url));
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getAvatars() { return avatars; }

    public List<Image> getBanners() { return banners; }

    public long getSubscriberCount() { return subscriberCount; }

    public boolean isVerified() { return verified; }

    public String getDescription() { return description; }

    public List<ListLinkHandler> getTabs() { return tabs; }
}
