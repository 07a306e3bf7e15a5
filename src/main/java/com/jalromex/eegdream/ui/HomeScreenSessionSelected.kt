/*
 * Session-selected callback that ignores the summary and always returns null.
 */
package com.jalromex.eegdream.ui

import com.jalromex.eegdream.domain.SessionSummary

internal object HomeScreenSessionSelected : (SessionSummary) -> Nothing? {
    override fun invoke(summary: SessionSummary): Nothing? = null
}
