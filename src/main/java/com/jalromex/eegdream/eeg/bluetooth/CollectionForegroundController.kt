/*
 * Controls the collection foreground service's lifecycle and its active flag.
 */
package com.jalromex.eegdream.eeg.bluetooth

interface CollectionForegroundController {
    fun start()
    fun stop()
    fun setCollectionActive(active: Boolean)
}
