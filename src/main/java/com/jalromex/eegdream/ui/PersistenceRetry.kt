/*
 * Waits for the previous job, then runs a persistence action up to PERSISTENCE_ATTEMPTS times, and
 * reports the last failure with errorPrefix if no attempt succeeds.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.ui.AppViewModel.Companion.PERSISTENCE_ATTEMPTS
import com.jalromex.eegdream.ui.AppViewModel.Companion.PERSISTENCE_RETRY_BASE_MILLIS
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun runPersistenceWithRetries(
    model: AppViewModel,
    previous: Job?,
    errorPrefix: String,
    action: suspend () -> Unit,
) {
    previous?.join()
    var lastFailure: Throwable? = null
    repeat(PERSISTENCE_ATTEMPTS) { attempt ->
        try {
            action()
            return
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            lastFailure = error
        }
        // Waits the base delay, then twice it, and so on, with no wait after the final attempt.
        if (attempt < PERSISTENCE_ATTEMPTS - 1) delay((attempt + 1) * PERSISTENCE_RETRY_BASE_MILLIS)
    }
    model.showError("$errorPrefix：${lastFailure?.message ?: "未知错误"}")
}
