/*
 * Room access to the mpp_manifest table. It looks up manifests by module id, environment, version,
 * md5 or built-in flag, and inserts and deletes rows. Each lookup returns a list, and an empty
 * list means that no row matched. The Flow variants emit again whenever the table changes.
 */
package com.ixmeto.offlinemodule.internal.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import kotlinx.coroutines.flow.Flow

@Dao
interface MppManifestDao {
    /**
     * Uses the default ABORT conflict strategy, so inserting an existing primary key throws
     * instead of replacing the row.
     */
    @Insert
    fun insert(module: MppManifest)

    /**
     * All rows are inserted in one call, and a key conflict aborts that call.
     */
    @Insert
    fun insert(module: List<MppManifest>)

    @Query("DELETE FROM mpp_manifest WHERE built_in = 1")
    fun deleteBuiltIn()

    //Flow在Dao查询数据发生变化则会自动回调告知UI
    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId")
    fun getSpecifiedModuleFlow(moduleId: String, env: String): Flow<List<MppManifest>>

    /**
     * Has no ORDER BY, so callers must not rely on the order of the rows.
     */
    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId")
    fun getSpecifiedModule(moduleId: String, env: String): List<MppManifest>

    /**
     * Matches every environment, ordered by module_version from highest to lowest.
     */
    @Query("SELECT * FROM mpp_manifest WHERE module_id = :moduleId ORDER BY module_version DESC")
    fun getAllSpecifiedModule(moduleId: String): List<MppManifest>

    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId AND module_version = :version")
    fun getSpecifiedModuleByVersion(moduleId: String, env: String, version: String): List<MppManifest>

    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId AND module_version = :version ORDER BY module_version DESC")
    fun getSpecifiedModuleByVersionFlow(moduleId: String, env: String, version: String): Flow<List<MppManifest>>

    /**
     * Finds the row whose package content matches a known md5 within one module and environment.
     */
    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId AND md5 = :md5")
    fun getSpecifiedModuleByMd5(moduleId: String, env: String, md5: String): List<MppManifest>

    /**
     * Room binds builtIn as 1 or 0, which matches the built_in = 1 tests in deleteBuiltIn.
     */
    @Query("SELECT * FROM mpp_manifest WHERE env = :env AND module_id = :moduleId AND module_version = :version AND built_in = :builtIn")
    fun getSpecifiedModuleByVersionAndBuiltIn(
        moduleId: String,
        env: String,
        version: String,
        builtIn: Boolean,
    ): List<MppManifest>

    @Query("SELECT * FROM mpp_manifest")
    fun getAll(): List<MppManifest>

    /**
     * Matches the row to delete by its primary key, and does nothing if no such row exists.
     */
    @Delete
    fun delete(module: MppManifest)
}
