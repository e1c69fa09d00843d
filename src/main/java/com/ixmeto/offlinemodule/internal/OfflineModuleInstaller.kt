/*
 * Android creates this ContentProvider during app startup, which triggers OfflineModuleApp.launch
 * so the host app needs no explicit init call; the provider serves no data.
 */
package com.ixmeto.offlinemodule.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class OfflineModuleInstaller : ContentProvider() {
    override fun onCreate(): Boolean {
        OfflineModuleApp.launch(context!!)
        return true
    }

    /**
     * The data operations are stubs that return null or zero, so queries against this provider
     * yield nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
