/*
 * Contract for plugins, covering attachment to a host, lifecycle callbacks, a name and
 * activity-result handling that returns a Boolean.
 */
package com.ixmeto.webview.plugin

import android.content.Intent

interface WebPlugin {

    fun attach(api: PluginHost)

    fun onAttach(api: PluginHost)

    fun onDetach(api: PluginHost)

    fun onDestroy()

    fun getPluginName(): String

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
