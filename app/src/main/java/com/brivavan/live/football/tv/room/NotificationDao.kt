/*
 * Reads every saved notification row; Room generates the implementation.
 */
package com.brivavan.live.football.tv.room

import androidx.room.Dao
import androidx.room.Query

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notifications")
    fun getAll(): MutableList<RoomTable>
}
