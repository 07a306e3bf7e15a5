package com.jalromex.eegdream.ui

internal suspend fun launchRepositoryAction(
    action: suspend () -> Unit,
    model: AppViewModel,
    prefix: String,
) {
    // Every Throwable from action goes to showError, so none reaches the caller.
    try {
        action()
    } catch (throwable: Throwable) {
        model.showError("$prefix：${throwable.message ?: "未知错误"}")
    }
}
