/*
 * Receives each manifest list from the loader's module info flow and passes the first entry
 * confirmInstalled accepts, or null when none does, to updateCandidateModule.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.confirmInstalled
import kotlinx.coroutines.flow.FlowCollector

internal class ManifestFlowCollector constructor(private val loader: Loader): FlowCollector<List<MppManifest>>{
    override suspend fun emit(value: List<MppManifest>) {
        findFirstInstalled(value)
    }

    private suspend fun findFirstInstalled(list: List<MppManifest>) {
        // List order sets priority: earlier installed entries win over later ones.
        val firstInstalled = list.firstOrNull { it.confirmInstalled() }
        loader.updateCandidateModule(firstInstalled)
    }

}
