package com.mivaren.desktop.update

/** An update the feed offers: its build number, the file's url and its SHA-256 digest. */
data class UpdateOffer(val build: Int, val url: String, val sha256: String)
