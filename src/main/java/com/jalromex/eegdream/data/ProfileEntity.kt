package com.jalromex.eegdream.data

/**
 * With id defaulting to 1, profiles built without an id share it.
 */
data class ProfileEntity(
    val id: Int = 1,
    val nickname: String,
)
