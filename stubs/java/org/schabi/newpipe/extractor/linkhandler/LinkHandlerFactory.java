// Stand-in for NewPipeExtractor's stream link handler factory: the video id in any of the site's
// link forms (watch?v=, youtu.be/, /shorts/, /live/, /embed/).
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URI;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeSite;

public class LinkHandlerFactory {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    public String getId(String url) throws ParsingException {
        String id = null;
        try {
            URI u = new URI(url.trim());
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            String path = u.getPath() == null ? "" : u.getPath();
            // Only youtu.be and youtube.com hosts (with subdomains) are read here; the library's
            // factory also accepts other hosts, such as youtube-nocookie.com.
            if (host.equals("youtu.be")) {
                id = path.replaceFirst("^/", "");
            } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                if (path.equals("/watch") && u.getRawQuery() != null) {
                    for (String p : u.getRawQuery().split("&")) if (p.startsWith("v=")) id = p.substring(2);
                } else {
                    String[] parts = path.split("/");
                    if (parts.length >= 3 && (parts[1].equals("shorts") || parts[1].equals("live")
                        || parts[1].equals("embed") || parts[1].equals("v"))) id = parts[2];
                }
            }
        } catch (Exception e) {
            throw new ParsingException("Link inválido: " + url, e);
        }
        if (id == null || !ID.matcher(id).matches()) throw new ParsingException("Não é um link de vídeo: " + url);
        return id;
    }

    public String getUrl(String id) { return YoutubeSite.BASE + "/watch?v=" + id; }
}
