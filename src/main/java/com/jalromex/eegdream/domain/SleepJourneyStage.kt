/*
 * Stages the journey controller reports, each carrying a text label.
 */
package com.jalromex.eegdream.domain

enum class SleepJourneyStage(val label: String) {
    CALIBRATING("建立个人基线"),
    WIND_DOWN("身心放松"),
    SLEEP_ONSET("柔和入睡"),
    STABILIZING("稳定陪伴"),
    GENTLE_RECOVERY("舒缓波动"),
}
