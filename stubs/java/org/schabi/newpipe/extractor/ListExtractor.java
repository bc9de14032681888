// Stand-in for NewPipeExtractor's ListExtractor: only its page type, which every getMoreItems returns.
package org.schabi.newpipe.extractor;

import java.util.List;

public final class ListExtractor {
    private ListExtractor() {}

    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        /**
         * Unlike the library's InfoItemsPage, which also keeps the errors met while collecting its
         * items (getErrors), this stub's page holds only the items and the next page.
         */
        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return items; }

        public Page getNextPage() { return nextPage; }

        public boolean hasNextPage() { return Page.isValid(nextPage); }
    }
}
