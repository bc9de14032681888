// Stand-in for NewPipeExtractor's ServiceList: the one service the app uses, the video site.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    private ServiceList() {}

    public static final StreamingService YouTube = new StreamingService();
}
