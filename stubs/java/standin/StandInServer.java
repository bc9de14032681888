/*
 * Stand-in server for every host the app calls (none can be reached from here): the video site
 * www.youtube.com, its images i.ytimg.com, skip segments sponsor.ajay.app, vote counts
 * returnyoutubedislikeapi.com and the app's update servers updates.example / updates-backup.example.
 * HTTPS on port 443 of a loopback address (stubs/certs.sh picks it) in its own JVM; a hosts file and a trust store made at build time point the
 * app's unchanged URLs here (see README "Stand-ins"). Every answer is computed from the catalogue
 * (stubs/catalogue.json) and the request; media and images are made with ffmpeg at first use.
 *
 * Protocol of the stand-in site (www.youtube.com; JSON answers, the extractor adds pbj=1):
 *   /watch?v=ID                      a video: details, description, chapters (segments), subtitles,
 *                                    related items, streams (videoStreams, videoOnlyStreams,
 *                                    audioStreams: url, itag, format, contentLength, ...); 404 if unknown
 *   /results?search_query=Q&sp=F     search, F = all | videos | channels | playlists | shorts; an entry
 *                                    matches when each word of Q starts a word of its title,
 *                                    description or channel name (case and accents ignored)
 *   /complete/search?q=Q             {"suggestions": [titles holding Q]}
 *   /feed/trending?bp=KIOSK          a trending list per kiosk id ("Trending", "trending_music", ...)
 *   /playlist?list=ID                a playlist: name, uploaderName, thumbnails, streamCount + items
 *   /channel/ID                      a channel: name, avatars, banners, subscriberCount, verified,
 *                                    description, tabs [{url, filter: videos|shorts|livestreams}]
 *   /channel/ID/videos|shorts|streams  the channel's videos / shorts / live streams
 *   /api/timedtext?v=ID&lang=L       the subtitle track (WebVTT, one cue per chapter)
 *   /videoplayback?id=ID&itag=N&...  media bytes; GET, HEAD or POST (body "x\0" ignored); the part
 *                                    asked for by `range=a-b` (200) or a Range header (206)
 * Lists answer {"items": [...], "continuation": token|null}; the next page is the same URL with
 * &continuation=token. Items: {"type": "stream"|"channel"|"playlist", "url", "name", "thumbnails",
 * ...}; a stream item has uploaderName, uploaderUrl, uploaderAvatars, uploaderVerified, duration (s),
 * viewCount, textualUploadDate, uploadDate (ISO), streamType, short. Errors: {"error": message}.
 * Other hosts: i.ytimg.com/vi/ID/NAME.jpg, /an/CHANNEL/avatar.jpg|banner.jpg; sponsor.ajay.app
 * /api/skipSegments?videoID=ID&categories=[..] (404 when none); returnyoutubedislikeapi.com
 * /votes?videoId=ID; updates*.example /versao.json and /baixar/NX-Videos-ABI.apk.
 *
 * Run: java -cp target/classes standin.StandInServer stubs/catalogue.json target/standin [port]
 * (target/standin holds server.p12, made by stubs/certs.sh).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class StandInServer {
    static final String SITE = "https://www.youtube.com";
    static final String IMG = "https://i.ytimg.com";

    private final Map<String, Object> cat;
    private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> playlists = new LinkedHashMap<>();
    private final File work;
    private final Map<String, byte[]> apks = new HashMap<>();

    StandInServer(File catalogue, File work) throws IOException {
        cat = (Map<String, Object>) Json.parse(Files.readString(catalogue.toPath()));
        this.work = work;
        for (Object o : list(cat, "videos")) videos.put(str(o, "id"), (Map<String, Object>) o);
        for (Object o : list(cat, "channels")) channels.put(str(o, "id"), (Map<String, Object>) o);
        for (Object o : list(cat, "playlists")) playlists.put(str(o, "id"), (Map<String, Object>) o);
    }

    public static void main(String[] args) throws Exception {
        File work = new File(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        StandInServer s = new StandInServer(new File(args[0]), work);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(work, "server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // the loopback address the hosts file (stubs/certs.sh) gives the site's name
        String address = "127.0.0.1";
        for (String line : Files.readAllLines(new File(work, "hosts").toPath())) {
            if (line.contains(" www.youtube.com")) address = line.split(" ")[0];
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in server on " + address + ":" + port);
    }

    // ── routing ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // the request body (the player's "x\0") is read and ignored
            ex.getRequestBody().readAllBytes();
            switch (host) {
                case "www.youtube.com": site(ex, path, q); break;
                case "i.ytimg.com": image(ex, path); break;
                case "sponsor.ajay.app": segments(ex, path, q); break;
                case "returnyoutubedislikeapi.com": votes(ex, path, q); break;
                case "updates.example":
                case "updates-backup.example": update(ex, path); break;
                default: send(ex, 404, "text/plain", ("no host " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                json(ex, 500, Map.of("error", String.valueOf(e)));
            } catch (IOException ignored) {
                // the answer had already started
            }
        } finally {
            ex.close();
        }
    }

    private void site(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        int from = parseInt(q.get("continuation"), 0);
        String[] parts = path.split("/");
        if (path.equals("/watch")) {
            Map<String, Object> v = videos.get(q.getOrDefault("v", ""));
            // An unknown id gets 404 with a JSON error, while the real watch page answers 200 and
            // reports the video as unavailable inside the page.
            if (v == null) { notFound(ex, "Este vídeo não está disponível"); return; }
            json(ex, 200, watch(v));
        } else if (path.equals("/results")) {
            String sp = q.getOrDefault("sp", "all");
            json(ex, 200, page(search(q.getOrDefault("search_query", ""), sp), from,
                pageSize(sp.equals("shorts") ? "shorts" : "search")));
        } else if (path.equals("/complete/search")) {
            json(ex, 200, Map.of("suggestions", suggestions(q.getOrDefault("q", ""))));
        } else if (path.equals("/feed/trending")) {
            Map<String, Object> k = (Map<String, Object>) map(cat, "trending").get(q.getOrDefault("bp", "Trending"));
            if (k == null) { notFound(ex, "Lista indisponível"); return; }
            Map<String, Object> out = page(videoItems(list(k, "videos")), from, pageSize("kiosk"));
            out.put("title", k.get("title"));
            json(ex, 200, out);
        } else if (path.equals("/playlist")) {
            Map<String, Object> p = playlists.get(q.getOrDefault("list", ""));
            if (p == null) { notFound(ex, "Playlist indisponível"); return; }
            Map<String, Object> out = page(videoItems(list(p, "videos")), from, pageSize("playlist"));
            out.putAll(playlistHead(p));
            json(ex, 200, out);
        } else if (parts.length >= 3 && parts[1].equals("channel") && channels.containsKey(parts[2])) {
            Map<String, Object> c = channels.get(parts[2]);
            if (parts.length == 3) json(ex, 200, channel(c));
            else if (parts.length == 4 && List.of("videos", "shorts", "streams").contains(parts[3])) {
                json(ex, 200, page(videoItems(channelVideos(c, parts[3])), from, pageSize("channel")));
            } else notFound(ex, "Página não encontrada");
        } else if (path.equals("/api/timedtext") && videos.containsKey(q.getOrDefault("v", ""))) {
            send(ex, 200, "text/vtt; charset=utf-8", vtt(videos.get(q.get("v"))).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/videoplayback") && videos.containsKey(q.getOrDefault("id", ""))
            && formats().containsKey(q.getOrDefault("itag", ""))) {
            media(ex, videos.get(q.get("id")), q.get("itag"), q.get("range"));
        } else {
            notFound(ex, "Página não encontrada");
        }
    }

    // ── the site's answers ─────────────────────────────────────────────────

    private Map<String, Object> watch(Map<String, Object> v) throws Exception {
        String id = str(v, "id");
        Map<String, Object> c = channels.get(str(v, "channel"));
        Map<String, Object> o = videoItem(v);
        o.remove("type");
        o.put("id", id);
        o.put("uploaderSubscriberCount", c.get("subscribers"));
        o.put("likeCount", v.get("likes"));
        o.put("category", v.getOrDefault("category", "Pessoas e blogs"));
        o.put("description", Map.of("content", str(v, "description"), "type", 3));
        List<Object> segs = new ArrayList<>();
        int n = 1;
        for (Object ch : list(v, "chapters")) {
            List<Object> l = (List<Object>) ch;
            segs.add(Map.of("title", l.get(0), "startTimeSeconds", l.get(1),
                "previewUrl", IMG + "/vi/" + id + "/hq" + n++ + ".jpg"));
        }
        o.put("segments", segs);
        List<Object> subs = new ArrayList<>();
        for (Object s : list(v, "subtitles")) {
            Map<String, Object> m = (Map<String, Object>) s;
            subs.add(Map.of("url", SITE + "/api/timedtext?v=" + id + "&lang=" + str(m, "lang") + "&fmt=vtt",
                "format", "VTT", "languageTag", str(m, "lang"), "displayLanguageName", str(m, "name"),
                "autoGenerated", Boolean.TRUE.equals(m.get("auto"))));
        }
        o.put("subtitles", subs);
        o.put("related", videoItems(related(v)));
        List<Object> muxed = new ArrayList<>(), videoOnly = new ArrayList<>(), audio = new ArrayList<>();
        long expire = Instant.now().plus(Duration.ofHours(6)).getEpochSecond();
        for (Object itag : list(v, "formats").isEmpty()
                ? list(cat, Boolean.TRUE.equals(v.get("short")) ? "shortFormats" : "defaultFormats")
                : list(v, "formats")) {
            Map<String, Object> f = (Map<String, Object>) formats().get(itag);
            File file = mediaFile(v, (String) itag);
            Map<String, Object> s = new LinkedHashMap<>(f);
            s.remove("kind");
            boolean vertical = Boolean.TRUE.equals(v.get("short"));
            if (vertical && f.containsKey("width")) { s.put("width", f.get("height")); s.put("height", f.get("width")); }
            s.put("itag", Long.parseLong((String) itag));
            s.put("contentLength", file.length());
            s.put("deliveryMethod", "PROGRESSIVE_HTTP");
            if (str(f, "kind").equals("audio")) { s.put("averageBitrate", num(f, "bitrate") / 1000); s.put("audioTrackType", "ORIGINAL"); }
            // Stream URLs point at this host's /videoplayback, whereas the real site's are on
            // googlevideo.com hosts; expire is set six hours ahead but media() never checks it.
            s.put("url", SITE + "/videoplayback?id=" + id + "&itag=" + itag + "&clen=" + file.length()
                + "&dur=" + mediaSeconds(v) + "&expire=" + expire + "&c=WEB");
            (str(f, "kind").equals("muxed") ? muxed : str(f, "kind").equals("video") ? videoOnly : audio).add(s);
        }
        o.put("videoStreams", muxed);
        o.put("videoOnlyStreams", videoOnly);
        o.put("audioStreams", audio);
        // hlsUrl stays empty and every stream is progressive HTTP, even for live entries, which
        // the real site serves through HLS or DASH manifests.
        o.put("hlsUrl", "");
        return o;
    }

    /** The catalogue's related ids, else the channel's other videos and then the top trending ones. */
    private List<Object> related(Map<String, Object> v) {
        // Related items come from the catalogue, or else the channel's non-short videos and then
        // the Trending list, minus this video and capped at 8, in place of the real site's
        // recommendations.
        if (!list(v, "related").isEmpty()) return list(v, "related");
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> o : videos.values()) {
            if (o.get("channel").equals(v.get("channel")) && !Boolean.TRUE.equals(o.get("short"))) ids.add(o.get("id"));
        }
        ids.addAll(list((Map<String, Object>) map(cat, "trending").get("Trending"), "videos"));
        ids.remove(v.get("id"));
        return new ArrayList<>(ids).subList(0, Math.min(8, ids.size()));
    }

    /**
     * Entries keep catalogue order, with videos before channels before playlists, and each query
     * word must begin some word of the entry; the real site ranks by relevance and also returns
     * near matches. An empty query gives no results.
     */
    private List<Object> search(String query, String sp) {
        List<String> words = words(query);
        List<Object> out = new ArrayList<>();
        if (words.isEmpty()) return out;
        if (List.of("all", "videos", "shorts").contains(sp)) {
            for (Map<String, Object> v : videos.values()) {
                if (sp.equals("shorts") && !Boolean.TRUE.equals(v.get("short"))) continue;
                String text = str(v, "title") + " " + str(v, "description") + " " + str(channels.get(str(v, "channel")), "name");
                if (matches(words, text)) out.add(videoItem(v));
            }
        }
        if (sp.equals("all") || sp.equals("channels")) {
            for (Map<String, Object> c : channels.values()) {
                if (matches(words, str(c, "name") + " " + str(c, "description"))) out.add(channelItem(c));
            }
        }
        if (sp.equals("all") || sp.equals("playlists")) {
            for (Map<String, Object> p : playlists.values()) {
                if (matches(words, str(p, "title") + " " + str(channels.get(str(p, "channel")), "name"))) {
                    Map<String, Object> item = playlistHead(p);
                    item.put("type", "playlist");
                    item.put("url", SITE + "/playlist?list=" + str(p, "id"));
                    out.add(item);
                }
            }
        }
        return out;
    }

    /**
     * Completions are catalogue titles in lower case that contain the accent-folded query, without
     * duplicates and at most 8, where the real service completes the typed query itself.
     */
    private List<String> suggestions(String query) {
        String q = fold(query).trim();
        Set<String> out = new LinkedHashSet<>();
        if (q.isEmpty()) return new ArrayList<>();
        for (Map<String, Object> v : videos.values()) {
            String t = str(v, "title").toLowerCase(Locale.ROOT);
            if (fold(t).contains(q)) out.add(t);
        }
        return new ArrayList<>(out).subList(0, Math.min(8, out.size()));
    }

    private Map<String, Object> channel(Map<String, Object> c) {
        String id = str(c, "id");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("name", c.get("name"));
        // Channel images are served from i.ytimg.com/an/ID by this server; the real site hosts
        // avatars and banners on yt3.ggpht.com.
        o.put("avatars", List.of(image(IMG + "/an/" + id + "/avatar.jpg", 176, 176)));
        o.put("banners", List.of(image(IMG + "/an/" + id + "/banner.jpg", 1280, 212)));
        o.put("subscriberCount", c.get("subscribers"));
        o.put("verified", c.get("verified"));
        o.put("description", c.get("description"));
        List<Object> tabs = new ArrayList<>();
        for (String[] t : new String[][] {{"videos", "videos"}, {"shorts", "shorts"}, {"streams", "livestreams"}}) {
            if (!channelVideos(c, t[0]).isEmpty()) tabs.add(Map.of("url", SITE + "/channel/" + id + "/" + t[0], "filter", t[1]));
        }
        o.put("tabs", tabs);
        return o;
    }

    private List<Object> channelVideos(Map<String, Object> c, String tab) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> v : videos.values()) {
            if (!v.get("channel").equals(c.get("id"))) continue;
            boolean isShort = Boolean.TRUE.equals(v.get("short")), live = Boolean.TRUE.equals(v.get("live"));
            if (tab.equals("shorts") ? isShort : tab.equals("streams") ? live : !isShort && !live) ids.add(v.get("id"));
        }
        return ids;
    }

    private Map<String, Object> playlistHead(Map<String, Object> p) {
        Map<String, Object> o = new LinkedHashMap<>();
        List<Object> ids = list(p, "videos");
        o.put("name", p.get("title"));
        o.put("uploaderName", channels.get(str(p, "channel")).get("name"));
        o.put("thumbnails", ids.isEmpty() ? List.of() : thumbs((String) ids.get(0)));
        o.put("streamCount", ids.size());
        return o;
    }

    private List<Object> videoItems(List<Object> ids) {
        List<Object> out = new ArrayList<>();
        for (Object id : ids) if (videos.containsKey(id)) out.add(videoItem(videos.get(id)));
        return out;
    }

    private Map<String, Object> videoItem(Map<String, Object> v) {
        String id = str(v, "id");
        Map<String, Object> c = channels.get(str(v, "channel"));
        boolean isShort = Boolean.TRUE.equals(v.get("short"));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", "stream");
        // Short entries link to /shorts/ID, a path site() answers with 404, though the real site
        // plays shorts there; only /watch?v=ID is served.
        o.put("url", SITE + (isShort ? "/shorts/" + id : "/watch?v=" + id));
        o.put("name", v.get("title"));
        o.put("thumbnails", thumbs(id));
        o.put("uploaderName", c.get("name"));
        o.put("uploaderUrl", SITE + "/channel/" + c.get("id"));
        o.put("uploaderAvatars", List.of(image(IMG + "/an/" + c.get("id") + "/avatar.jpg", 176, 176)));
        o.put("uploaderVerified", c.get("verified"));
        o.put("duration", v.get("duration"));
        o.put("viewCount", v.get("views"));
        // The relative date is always Portuguese, whatever language the request asks for, where
        // the real site localizes it; from ago(), 10 days back gives há 1 semana and 45 days gives
        // há 1 mês.
        o.put("textualUploadDate", ago(Instant.parse(str(v, "uploaded"))));
        o.put("uploadDate", v.get("uploaded"));
        o.put("streamType", Boolean.TRUE.equals(v.get("live")) ? "LIVE_STREAM" : "VIDEO_STREAM");
        o.put("short", isShort);
        return o;
    }

    private Map<String, Object> channelItem(Map<String, Object> c) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", "channel");
        o.put("url", SITE + "/channel/" + c.get("id"));
        o.put("name", c.get("name"));
        o.put("thumbnails", List.of(image(IMG + "/an/" + c.get("id") + "/avatar.jpg", 176, 176)));
        o.put("subscriberCount", c.get("subscribers"));
        o.put("streamCount", channelVideos(c, "videos").size());
        o.put("verified", c.get("verified"));
        return o;
    }

    private static List<Object> thumbs(String id) {
        return List.of(image(IMG + "/vi/" + id + "/mqdefault.jpg", 320, 180),
            image(IMG + "/vi/" + id + "/hqdefault.jpg", 480, 360),
            image(IMG + "/vi/" + id + "/maxresdefault.jpg", 1280, 720));
    }

    private static Map<String, Object> image(String url, int w, int h) {
        return Map.of("url", url, "width", w, "height", h);
    }

    private static Map<String, Object> page(List<Object> items, int from, int size) {
        Map<String, Object> o = new LinkedHashMap<>();
        int to = Math.min(items.size(), Math.max(0, from) + size);
        o.put("items", from >= items.size() ? List.of() : items.subList(Math.max(0, from), to));
        // The token is just the next item's offset as a decimal string, unlike the real site's
        // opaque tokens: 45 items with size 20 and continuation=20 give items 20 to 39 and token
        // "40", then items 40 to 44 and null.
        o.put("continuation", to < items.size() ? String.valueOf(to) : null);
        return o;
    }

    private int pageSize(String kind) { return (int) num(map(cat, "pageSize"), kind); }

    /** "há 3 dias", from the upload date and today. */
    private static String ago(Instant t) {
        long d = Duration.between(t, Instant.now()).toDays();
        if (d < 1) return "há " + Math.max(1, Duration.between(t, Instant.now()).toHours()) + " horas";
        if (d < 7) return d == 1 ? "há 1 dia" : "há " + d + " dias";
        if (d < 30) return d / 7 == 1 ? "há 1 semana" : "há " + d / 7 + " semanas";
        if (d < 365) return d / 30 == 1 ? "há 1 mês" : "há " + d / 30 + " meses";
        return d / 365 == 1 ? "há 1 ano" : "há " + d / 365 + " anos";
    }

    /**
     * Each cue holds a chapter title, running from its start to the next chapter's start or to the
     * media length, not spoken text as on real tracks; chapters Intro at 0 and Fim at 65 in a 120
     * s video give 00:00:00.000 --> 00:01:05.000 and 00:01:05.000 --> 00:02:00.000.
     */
    private String vtt(Map<String, Object> v) {
        StringBuilder b = new StringBuilder("WEBVTT\n\n");
        List<Object> ch = list(v, "chapters");
        long end = mediaSeconds(v);
        if (ch.isEmpty()) ch = List.of(List.of(v.get("title"), 0L));
        for (int i = 0; i < ch.size(); i++) {
            List<Object> c = (List<Object>) ch.get(i);
            long s = ((Number) c.get(1)).longValue();
            long e = i + 1 < ch.size() ? ((Number) ((List<Object>) ch.get(i + 1)).get(1)).longValue() : end;
            b.append(String.format("%02d:%02d:%02d.000 --> %02d:%02d:%02d.000%n%s%n%n",
                s / 3600, s / 60 % 60, s % 60, e / 3600, e / 60 % 60, e % 60, c.get(0)));
        }
        return b.toString();
    }

    // ── media and images (ffmpeg, at first use, into the work folder) ───────

    private Map<String, Object> formats() { return map(cat, "formats"); }

    private long mediaSeconds(Map<String, Object> v) {
        long d = num(v, "duration");
        return d > 0 ? d : num(cat, "liveSeconds");
    }

    private File mediaFile(Map<String, Object> v, String itag) throws Exception {
        Map<String, Object> f = (Map<String, Object>) formats().get(itag);
        String kind = str(f, "kind"), format = str(f, "format");
        boolean webm = format.startsWith("WEBM");
        File out = new File(work, "media/" + v.get("id") + "-" + itag + (webm ? ".webm" : format.equals("M4A") ? ".m4a" : ".mp4"));
        String d = String.valueOf(mediaSeconds(v));
        List<String> a = new ArrayList<>();
        if (!kind.equals("audio")) {
            long w = num(f, "width"), h = num(f, "height");
            if (Boolean.TRUE.equals(v.get("short"))) { long t = w; w = h; h = t; }
            // The picture is one flat colour at 5 frames per second and the sound is a sine tone,
            // not real footage; width and height come from the itag entry, swapped for shorts to
            // make them vertical.
            a.addAll(List.of("-f", "lavfi", "-i", "color=c=0x" + v.get("color") + ":s=" + w + "x" + h + ":r=5:d=" + d));
        }
        if (!kind.equals("video")) {
            a.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=" + v.get("tone") + ":sample_rate=44100:duration=" + d));
        }
        if (!kind.equals("audio")) {
            a.addAll(webm ? List.of("-c:v", "libvpx-vp9", "-deadline", "realtime", "-cpu-used", "8", "-b:v", "60k", "-g", "10")
                : List.of("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "10"));
        }
        if (!kind.equals("video")) {
            String kbps = kind.equals("audio") ? num(f, "bitrate") / 1000 + "k" : "64k";
            a.addAll(webm ? List.of("-c:a", "libopus", "-b:a", kbps) : List.of("-c:a", "aac", "-b:a", kbps));
        }
        a.addAll(webm ? List.of("-f", "webm") : List.of("-movflags", "+faststart", "-f", "mp4"));
        return ffmpeg(out, a);
    }

    private File ffmpeg(File out, List<String> args) throws Exception {
        synchronized (out.getAbsolutePath().intern()) {
            if (out.isFile()) return out;
            out.getParentFile().mkdirs();
            File tmp = new File(out.getPath() + ".part");
            List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
            cmd.addAll(args);
            cmd.add(tmp.getPath());
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !tmp.isFile()) throw new IOException("ffmpeg: " + log);
            Files.move(tmp.toPath(), out.toPath());
            return out;
        }
    }

    private void media(HttpExchange ex, Map<String, Object> v, String itag, String range) throws Exception {
        File file = mediaFile(v, itag);
        String format = str((Map<String, Object>) formats().get(itag), "format");
        String type = format.equals("M4A") ? "audio/mp4" : format.equals("WEBMA_OPUS") ? "audio/webm"
            : format.equals("WEBM") ? "video/webm" : "video/mp4";
        long len = file.length(), start = 0, end = len - 1;
        int status = 200;
        String header = ex.getRequestHeaders().getFirst("Range");
        String spec = range != null ? range : header != null && header.startsWith("bytes=") ? header.substring(6) : null;
        if (spec != null) {
            String[] ab = spec.split("-", -1);
            start = Long.parseLong(ab[0]);
            if (ab.length > 1 && !ab[1].isEmpty()) end = Math.min(end, Long.parseLong(ab[1]));
            if (start >= len || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            if (range == null) {
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, n);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[64 * 1024];
            while (n > 0) {
                int r = raf.read(buf, 0, (int) Math.min(buf.length, n));
                if (r < 0) break;
                os.write(buf, 0, r);
                n -= r;
            }
        }
    }

    /** /vi/ID/NAME.jpg in the video's colour, /an/CHANNEL/avatar.jpg|banner.jpg in the channel's. */
    private void image(HttpExchange ex, String path) throws Exception {
        String[] p = path.split("/");
        Map<String, Object> owner = p.length == 4 ? (p[1].equals("vi") ? videos.get(p[2]) : p[1].equals("an") ? channels.get(p[2]) : null) : null;
        String name = p.length == 4 ? p[3] : "";
        Map<String, int[]> sizes = Map.of("default.jpg", new int[] {120, 90}, "mqdefault.jpg", new int[] {320, 180},
            "hqdefault.jpg", new int[] {480, 360}, "sddefault.jpg", new int[] {640, 480},
            "maxresdefault.jpg", new int[] {1280, 720}, "avatar.jpg", new int[] {176, 176}, "banner.jpg", new int[] {1280, 212});
        int[] wh = sizes.getOrDefault(name, name.matches("hq\\d+\\.jpg") ? new int[] {320, 180} : null);
        boolean videoImage = name.endsWith("default.jpg") || name.matches("hq\\d+\\.jpg");
        if (owner == null || wh == null || p[1].equals("vi") != videoImage) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        File out = new File(work, "img/" + p[1] + "-" + p[2] + "-" + name);
        // Every image is a single solid-colour JPEG at the size its file name maps to, with no
        // picture content, unlike real thumbnails and avatars.
        ffmpeg(out, List.of("-f", "lavfi", "-i", "color=c=0x" + owner.get("color") + ":s=" + wh[0] + "x" + wh[1],
            "-frames:v", "1", "-q:v", "2", "-f", "image2"));
        send(ex, 200, "image/jpeg", Files.readAllBytes(out.toPath()));
    }

    // ── other services ──────────────────────────────────────────────────────

    private void segments(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Map<String, Object> v = videos.get(q.getOrDefault("videoID", ""));
        List<Object> out = new ArrayList<>();
        if (path.equals("/api/skipSegments") && v != null) {
            String cats = q.get("categories");
            int i = 0;
            for (Object s : list(v, "segments")) {
                List<Object> l = (List<Object>) s;
                i++;
                // With no categories parameter every segment is returned, whereas the SponsorBlock
                // API then returns only sponsor segments.
                if (cats != null && !((List<Object>) Json.parse(cats)).contains(l.get(0))) continue;
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("segment", List.of(((Number) l.get(1)).doubleValue(), ((Number) l.get(2)).doubleValue()));
                // The UUID is the video id plus the segment's 1-based place in the catalogue,
                // counted before filtering, not the API's long hex UUID; with segments sponsor,
                // intro, sponsor and only sponsor asked for, the UUIDs are ID-1 and ID-3. Fields
                // such as locked and votes are not sent.
                o.put("UUID", v.get("id") + "-" + i);
                o.put("category", l.get(0));
                o.put("actionType", "skip");
                o.put("videoDuration", v.get("duration"));
                out.add(o);
            }
        }
        if (out.isEmpty()) send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        else json(ex, 200, out);
    }

    private void votes(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Map<String, Object> v = videos.get(q.getOrDefault("videoId", ""));
        if (!path.equals("/votes") || v == null) { send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        long likes = num(v, "likes"), dislikes = num(v, "dislikes");
        // Return YouTube Dislike's /votes also sends dateCreated, which this answer leaves out.
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", v.get("id"));
        o.put("likes", likes);
        o.put("dislikes", dislikes);
        o.put("rating", likes + dislikes == 0 ? 0.0 : 1 + 4.0 * likes / (likes + dislikes));
        o.put("viewCount", v.get("views"));
        o.put("deleted", false);
        json(ex, 200, o);
    }

    private void update(HttpExchange ex, String path) throws Exception {
        Map<String, Object> u = map(cat, "update");
        if (path.equals("/versao.json")) {
            Map<String, Object> apk = new LinkedHashMap<>(), sha = new LinkedHashMap<>();
            for (Object abi : list(u, "abis")) {
                apk.put((String) abi, "baixar/NX-Videos-" + abi + ".apk");
                sha.put((String) abi, hex(MessageDigest.getInstance("SHA-256").digest(apk((String) abi))));
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("versao", u.get("versao"));
            o.put("codigo", u.get("codigo"));
            o.put("data", u.get("data"));
            o.put("novidades", u.get("novidades"));
            o.put("apk", apk);
            o.put("sha256", sha);
            json(ex, 200, o);
            return;
        }
        String abi = path.startsWith("/baixar/NX-Videos-") && path.endsWith(".apk")
            ? path.substring(18, path.length() - 4) : "";
        if (list(u, "abis").contains(abi)) send(ex, 200, "application/vnd.android.package-archive", apk(abi));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    /** The APK of an ABI: generated bytes, the same on every run for a version. */
    private synchronized byte[] apk(String abi) {
        Map<String, Object> u = map(cat, "update");
        return apks.computeIfAbsent(abi, a -> {
            // The bytes are not a working package: they are random data seeded from the version
            // code and ABI, so they are the same on each run, with only the four-byte ZIP
            // signature at the start; the SHA-256 in /versao.json still matches them.
            byte[] b = new byte[(int) num(u, "apkBytes")];
            new Random(("NX-Videos-" + u.get("codigo") + "-" + a).hashCode()).nextBytes(b);
            b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
            return b;
        });
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static void notFound(HttpExchange ex, String msg) throws IOException {
        json(ex, 404, Map.of("error", msg));
    }

    private static void json(HttpExchange ex, int status, Object o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8),
                URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Lower case without accents. */
    static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : fold(s).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Each word of the query starts some word of [text]. */
    static boolean matches(List<String> query, String text) {
        List<String> have = words(text);
        for (String w : query) if (have.stream().noneMatch(h -> h.startsWith(w))) return false;
        return true;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String str(Object m, String k) {
        Object v = ((Map<String, Object>) m).get(k);
        return v == null ? "" : v.toString();
    }

    private static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? 0 : ((Number) v).longValue();
    }

    private static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? List.of() : (List<Object>) v;
    }

    private static Map<String, Object> map(Map<String, Object> m, String k) {
        return (Map<String, Object>) m.get(k);
    }
}
