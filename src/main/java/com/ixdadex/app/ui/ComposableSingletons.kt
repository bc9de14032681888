/*
 * Holds the Novidades screen's composable lambdas as object fields, so each lambda is created
 * once, when its object is first initialized, and every caller shares that instance.
 */
package com.ixdadex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.ixdadex.app.ui.components.TextoLinha
import com.ixdadex.app.ui.theme.Cores

internal object ComposableSingletons {

    object Novidades {

        /**
         * The "Fechar" content description is the text accessibility services announce for this
         * icon.
         */
        internal val closeIcon: @Composable () -> Unit = {
            Icon(Icons.Rounded.Close, contentDescription = "Fechar", tint = Cores.TextoFraco)
        }

        /**
         * The RowScope receiver means it can only be passed where row content is expected, such as
         * a button's content slot.
         */
        internal val continueLabel: @Composable RowScope.() -> Unit = {
            TextoLinha(
                "Continuar",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
