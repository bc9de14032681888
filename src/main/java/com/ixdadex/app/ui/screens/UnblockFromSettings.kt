package com.ixdadex.app.ui.screens

import com.ixdadex.app.data.db.BlockedEntity
import com.ixdadex.app.ui.MainViewModel

/**
 * Unblocks by the entity's key, not by any displayed text.
 */
private suspend fun unblockFromSettings(main: MainViewModel, b: BlockedEntity) {
    main.graph.library.unblock(b.key)
}
