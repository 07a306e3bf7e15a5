package com.jalromex.eegdream.eeg.bluetooth

/**
 * Default for callers that run without a foreground service: every call does nothing.
 */
object NoOpCollectionForegroundController : CollectionForegroundController {
    override fun start() = Unit
    override fun stop() = Unit
    override fun setCollectionActive(active: Boolean) = Unit
}
