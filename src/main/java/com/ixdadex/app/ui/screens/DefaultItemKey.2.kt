package com.ixdadex.app.ui.screens

// Default for list items: no value.
internal fun defaultKey(item: Any?): Any? = null
