// Stand-in for NewPipeExtractor's Image: one picture (thumbnail, avatar, banner) as the site lists it.
package org.schabi.newpipe.extractor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Image implements Serializable {
    private final String url;
    private final int width;
    private final int height;

    public Image(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The site's image list: [{"url", "width", "height"}]. */
    public static List<Image> listOf(JSONArray a) {
        List<Image> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(new Image(o.optString("url"), o.optInt("width", -1), o.optInt("height", -1)));
        }
        return out;
    }
}
