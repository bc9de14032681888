package com.ixdadex.app.data

/** Uma página de vídeos + a continuation pra carregar mais. */
class AccountPage(val videos: List<Video>, val continuation: String?)
