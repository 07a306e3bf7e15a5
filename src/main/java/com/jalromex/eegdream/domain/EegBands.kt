package com.jalromex.eegdream.domain

/**
 * Band powers of one second, in the unitless scale of the TGAM-era readings.
 */
data class EegBands(
    val delta: Int,
    val theta: Int,
    val lowAlpha: Int,
    val highAlpha: Int,
    val lowBeta: Int,
    val highBeta: Int,
    val lowGamma: Int,
    val midGamma: Int,
)
