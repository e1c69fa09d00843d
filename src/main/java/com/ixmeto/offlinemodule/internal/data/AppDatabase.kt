/*
 * Provides one shared Room database, stored in the file "offline_module.db", that holds both the
 * MppManifest and AppManifest tables and hands out their DAOs. Callers reach it through
 * getInstance, which builds it on first use from the module-wide applicationContext.
 */
package com.ixmeto.offlinemodule.internal.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

@Database(entities = [MppManifest::class, AppManifest::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mppManifestDao(): MppManifestDao
    abstract fun appManifestDao(): AppManifestDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        private fun buildDatabase(): AppDatabase =
            Room.databaseBuilder(applicationContext, AppDatabase::class.java, "offline_module.db")
                .addCallback(object : RoomDatabase.Callback() {
                    // Calls only the base implementation, so a new database starts with empty
                    // tables.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                    }
                })
                .fallbackToDestructiveMigration()
                .build()

        /**
         * The first null check avoids taking the lock once the instance exists. The second check
         * inside the lock stops two threads from both building a database. The field is volatile
         * so other threads see the assigned instance.
         */
        fun getInstance(): AppDatabase = instance ?: synchronized(this) {
            instance ?: buildDatabase().also { instance = it }
        }
    }
}
