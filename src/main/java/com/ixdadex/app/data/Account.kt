/*
 * Holds an account's name, handle and an optional, nullable photo.
 */
package com.ixdadex.app.data

data class Account(val name: String, val handle: String, val photo: String?)
