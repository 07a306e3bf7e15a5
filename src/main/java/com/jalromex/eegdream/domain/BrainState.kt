/*
 * Lists the inferred brain states with display labels; `sleepLike` marks only the two sleep
 * states.
 */
package com.jalromex.eegdream.domain

enum class BrainState(val label: String, val sleepLike: Boolean = false) {
    AWAKE("清醒/准备入睡（算法推断）"),
    RELAXED("放松/浅睡前（算法推断）"),
    SUSPECTED_SLEEP("疑似入睡（算法推断）", sleepLike = true),
    DEEP_SLEEP("疑似深睡（算法推断）", sleepLike = true),
    SIGNAL_ISSUE("接触不良"),
}
