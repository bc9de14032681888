// Stand-in for NewPipeExtractor's services.youtube.YoutubeParsingHelper: which client a media URL
// was issued for (its `c` parameter) and the User-Agent that client sends.
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.localization.Localization;

public final class YoutubeParsingHelper {
    static final String WEB_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0";

    private YoutubeParsingHelper() {}

    private static boolean issuedFor(String url, String client) {
        return url != null && (url.contains("?c=" + client + "&") || url.contains("&c=" + client + "&")
            || url.endsWith("?c=" + client) || url.endsWith("&c=" + client));
    }

    private static String country(Localization l) {
        return l == null || l.getCountryCode().isEmpty() ? "US" : l.getCountryCode();
    }

    public static boolean isAndroidStreamingUrl(String url) { return issuedFor(url, "ANDROID"); }

    public static boolean isIosStreamingUrl(String url) { return issuedFor(url, "IOS"); }

    public static boolean isVisionOsStreamingUrl(String url) { return issuedFor(url, "VISIONOS"); }

    public static String getAndroidUserAgent(Localization l) {
        return "com.google.android.youtube/19.28.35 (Linux; U; Android 15; " + country(l) + ") gzip";
    }

    public static String getIosUserAgent(Localization l) {
        return "com.google.ios.youtube/19.28.1 (iPhone16,2; U; CPU iOS 17_5_1 like Mac OS X; " + country(l) + ")";
    }

    public static String getVisionOsUserAgent(Localization l) {
        return "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko)";
    }
}
