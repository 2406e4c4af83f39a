package com.brivavan.live.football.tv.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room

/** The app's database of saved notifications. */
@Database(entities = [RoomTable::class], version = 1, exportSchema = false)
abstract class RoomDatabase : androidx.room.RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        /**
         * Volatile makes an instance built on one thread visible to readers on others without
         * taking the lock.
         */
        @Volatile
        private var instance: RoomDatabase? = null

        /**
         * Double-checked: the unlocked read is fast once built, and the second check inside the
         * lock stops two threads from each building a database.
         */
        fun getDatabase(context: Context): RoomDatabase = instance ?: synchronized(this) {
            // The application context is kept, so the database holds no Activity.
            instance ?: Room.databaseBuilder(context.applicationContext, RoomDatabase::class.java, "notifications.db")
                .build().also { instance = it }
        }
    }
}
