package com.mivaren.desktop.update

/**
 * Callers must handle a null result as well as an offer.
 */
fun checkForUpdate(installedBuild: Int): UpdateOffer? =
    Updater.check(installedBuild)

fun installUpdate(offer: UpdateOffer, onStatus: (String) -> Unit) =
    Updater.install(offer, onStatus)
