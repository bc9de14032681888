// Stand-in for NewPipeExtractor's org.schabi.newpipe.extractor.NewPipe (no registry serves the library):
// keeps the Downloader and the locale the app hands to init; every extractor call goes through them.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization = new Localization("en", "US");
    private static ContentCountry country = new ContentCountry("US");

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        country = c;
    }

    public static Downloader getDownloader() {
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        return downloader;
    }

    public static Localization getPreferredLocalization() { return localization; }

    public static ContentCountry getPreferredContentCountry() { return country; }
}
