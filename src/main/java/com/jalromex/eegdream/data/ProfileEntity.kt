/*
 * Room table "profile" storing a nickname keyed by an integer id.
 */
package com.jalromex.eegdream.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profile")
data class ProfileEntity(
    @PrimaryKey val id: Int = 1,
    val nickname: String,
)
