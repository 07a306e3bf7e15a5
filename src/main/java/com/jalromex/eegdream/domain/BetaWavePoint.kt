package com.jalromex.eegdream.domain

/** 波形图显示点。 */
data class BetaWavePoint(
    val timestampUtcMillis: Long,
    val amplitude: Int
)
