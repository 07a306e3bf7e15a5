/*
 * The four steps the decider can choose after each batch.
 */
package com.jalromex.eegdream.domain

/** 自适应音频动作。 */
enum class AdaptiveAudioAction {
    LOWER_FREQUENCY,
    HOLD,
    REDUCE_VOLUME,
    RAISE_FREQUENCY
}
