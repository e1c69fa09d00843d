@file:JvmName("RoomBuilderKt")

package com.ixmeto.offlinemodule.internal.data

import androidx.room.RoomDatabase

/**
 * c() is the obfuscated name of a RoomDatabase.Builder option; the database is at version 1 with no
 * migrations, so it stands for fallbackToDestructiveMigration().
 */
internal fun <T : RoomDatabase> RoomDatabase.Builder<T>.c(): RoomDatabase.Builder<T> = fallbackToDestructiveMigration()
