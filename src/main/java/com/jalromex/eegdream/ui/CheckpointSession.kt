/*
 * Suspends while handing a session checkpoint to the model's repository.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.domain.SessionSummary

internal suspend fun checkpointSession(model: AppViewModel, checkpoint: SessionSummary) {
    model.repository.checkpointSession(checkpoint)
}
