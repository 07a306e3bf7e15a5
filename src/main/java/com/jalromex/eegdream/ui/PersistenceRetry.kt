package com.jalromex.eegdream.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun runPersistenceWithRetries(
    model: AppViewModel,
    previous: Job?,
    errorPrefix: String,
    action: suspend () -> Unit,
) {
    // Waits for the earlier write so saves land in order.
    previous?.join()
    var lastFailure: Throwable? = null
    repeat(3) { attempt ->
        try {
            action()
            return
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            lastFailure = error
        }
        // Backoff of 250 ms, then 500 ms, with no wait after the third failure.
        if (attempt < 2) delay((attempt + 1) * 250L)
    }
    model.showError("$errorPrefix：${lastFailure?.message ?: "未知错误"}")
}
