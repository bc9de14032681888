/*
 * Holds one chapter's title, start offset in seconds and optional thumbnail.
 */
package com.ixdadex.app.data

data class Chapter(val title: String, val startSec: Int, val thumb: String?)
