/*
 * Starts, stops and toggles the EEG collection foreground service, with one atomic flag so
 * repeated start calls send one start intent until stop runs, and vice versa.
 */
package com.jalromex.eegdream.eeg.bluetooth

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

class AndroidCollectionForegroundController(context: Context) : CollectionForegroundController {
    private val appContext = context.applicationContext
    private val started = AtomicBoolean(false)

    override fun start() {
        if (started.compareAndSet(false, true)) {
            try {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, EegCollectionService::class.java),
                )
            } catch (failure: RuntimeException) {
                // Clearing the flag lets a later start retry after the service could not be
                // launched.
                started.set(false)
                throw failure
            }
        }
    }

    override fun stop() {
        if (started.compareAndSet(true, false)) {
            appContext.stopService(Intent(appContext, EegCollectionService::class.java))
        }
    }

    override fun setCollectionActive(active: Boolean) {
        // A deactivate intent while not started would start the service, so it is skipped; an
        // activate intent is sent whatever the flag says.
        if (!active && !started.get()) return
        val intent = Intent(appContext, EegCollectionService::class.java)
            .setAction(EegCollectionService.ACTION_SET_COLLECTION_ACTIVE)
            .putExtra(EegCollectionService.EXTRA_COLLECTION_ACTIVE, active)
        if (active) ContextCompat.startForegroundService(appContext, intent) else appContext.startService(intent)
    }
}
