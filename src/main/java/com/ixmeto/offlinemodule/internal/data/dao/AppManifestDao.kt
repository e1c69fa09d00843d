/*
 * Room access to the app_manifest table. Every query and delete defaults to the running app's
 * version and package name, so rows from another app version or package are invisible to the
 * queries and are removed by deleteInvalid.
 */
package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import kotlinx.coroutines.flow.Flow

@Dao
interface AppManifestDao {
    /**
     * A row whose primary key already exists is skipped without an error, so the first stored copy
     * wins.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(module: AppManifest)

    //清理参数不统一的僵尸数据
    @Query("DELETE FROM app_manifest WHERE app_version != :version OR package_name != :packageName")
    fun deleteInvalid(version: String = appVersion, packageName: String = applicationContext.packageName)

    /**
     * Removes only built-in rows; downloaded rows stay.
     */
    @Query("DELETE FROM app_manifest WHERE built_in = 1")
    fun deleteBuiltIn()

    /**
     * Rows come back highest module_version first, following the column's own sort order.
     */
    @Query("SELECT * FROM app_manifest WHERE app_version = :version AND package_name = :packageName ORDER BY module_version DESC")
    fun queryAll(version: String = appVersion, packageName: String = applicationContext.packageName): List<AppManifest>

    /**
     * Emits the list again each time the app_manifest table changes.
     */
    @Query("SELECT * FROM app_manifest WHERE app_version = :version AND package_name = :packageName ORDER BY module_version DESC")
    fun queryAllFlow(version: String = appVersion, packageName: String = applicationContext.packageName): Flow<List<AppManifest>>
}
