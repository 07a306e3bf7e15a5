package com.jalromex.eegdream.ui

import java.util.concurrent.CancellationException

internal suspend fun launchRepositoryAction(
    action: suspend () -> Unit,
    model: AppViewModel,
    prefix: String,
) {
    // Every Throwable from action but cancellation goes to showError, so none reaches the caller.
    try {
        action()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        model.showError("$prefix：${throwable.message ?: "未知错误"}")
    }
}
