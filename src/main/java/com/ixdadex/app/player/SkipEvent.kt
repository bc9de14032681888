/*
 * Value type carrying the single Segment that a skip event refers to.
 */
package com.ixdadex.app.player

import com.ixdadex.app.data.Segment

data class SkipEvent(val segment: Segment)
