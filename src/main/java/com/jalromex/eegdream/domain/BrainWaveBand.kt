package com.jalromex.eegdream.domain

enum class BrainWaveBand {
    DELTA, THETA, ALPHA, BETA, GAMMA, UNKNOWN
}
