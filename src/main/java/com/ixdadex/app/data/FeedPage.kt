/*
 * Holds one page of feed items with an optional extractor Page cursor for the next load.
 */
package com.ixdadex.app.data

import org.schabi.newpipe.extractor.Page

class FeedPage(val items: List<FeedItem>, val next: Page?)
