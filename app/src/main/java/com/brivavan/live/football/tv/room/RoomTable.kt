package com.brivavan.live.football.tv.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved notification. */
@Entity(tableName = "notifications")
data class RoomTable(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String? = null
)
