/*
 * Stand-in for the site-reading part of NewPipeExtractor's YouTube service: sends each request to
 * https://www.youtube.com through the Downloader given to NewPipe.init and reads the JSON answer.
 *
 * The stand-in site's protocol (the server: stubs/java/standin/StandInServer.java):
 * every page URL of the site answers JSON when it carries `pbj=1`; a list answer is
 * {"items": [item...], "continuation": token|null}, its next page is the same URL with
 * `&continuation=token`; an error is an HTTP status >= 400 with {"error": message}
 * (404: no such video, channel, playlist or list).
 */
package org.schabi.newpipe.extractor.services.youtube;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class YoutubeSite {
    public static final String BASE = "https://www.youtube.com";

    private YoutubeSite() {}

    /** GET [url] with `pbj=1` and the JSON object the site answers. */
    public static JSONObject fetch(String url) throws ExtractionException {
        Response r;
        try {
            r = NewPipe.getDownloader().execute(new Request("GET", withParam(url, "pbj", "1"),
                Map.of("User-Agent", List.of(YoutubeParsingHelper.WEB_USER_AGENT)), null,
                NewPipe.getPreferredLocalization()));
        } catch (IOException e) {
            throw new ExtractionException("Sem resposta do site: " + e.getMessage(), e);
        }
        String body = r.responseBody();
        if (r.responseCode() >= 400) {
            String msg = "HTTP " + r.responseCode();
            try {
                msg = new JSONObject(body).optString("error", msg);
            } catch (JSONException ignored) {
                // not the site's error page: keep the status
            }
            if (r.responseCode() == 404) throw new ContentNotAvailableException(msg);
            throw new ExtractionException(msg);
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ParsingException("Resposta ilegível de " + url, e);
        }
    }

    /** The entries of a list answer, each as the kind the site names. */
    public static List<InfoItem> items(JSONObject answer) {
        return items(answer.optJSONArray("items"));
    }

    /** Each entry of [a] as the kind the site names ("stream", "channel", "playlist"). */
    public static List<InfoItem> items(JSONArray a) {
        List<InfoItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            switch (o.optString("type")) {
                case "stream": out.add(new StreamInfoItem(o)); break;
                case "channel": out.add(new ChannelInfoItem(o)); break;
                case "playlist": out.add(new PlaylistInfoItem(o)); break;
                default: break;
            }
        }
        return out;
    }

    /** Only the video entries of a list answer. */
    public static List<StreamInfoItem> streams(JSONObject answer) {
        List<StreamInfoItem> out = new ArrayList<>();
        for (InfoItem i : items(answer)) if (i instanceof StreamInfoItem) out.add((StreamInfoItem) i);
        return out;
    }

    /** The next page of the list at [url], from the answer's continuation token (null: the end). */
    public static Page nextPage(String url, JSONObject answer) {
        String token = answer.isNull("continuation") ? null : answer.optString("continuation", null);
        if (token == null || token.isEmpty()) return null;
        return new Page(withParam(url, "continuation", token), token);
    }

    /** [url] with the query parameter [name] set to [value] (an earlier value of it removed). */
    public static String withParam(String url, String name, String value) {
        String base = url;
        int q = url.indexOf('?');
        if (q >= 0) {
            StringBuilder kept = new StringBuilder();
            for (String p : url.substring(q + 1).split("&")) {
                if (p.isEmpty() || p.startsWith(name + "=") || p.equals(name)) continue;
                kept.append(kept.length() == 0 ? "" : "&").append(p);
            }
            base = url.substring(0, q) + (kept.length() == 0 ? "" : "?" + kept);
        }
        return base + (base.indexOf('?') >= 0 ? "&" : "?") + name + "=" + encode(value);
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
