/*
 * Tracks which offline module manifest is in use and reports load status through a state flow. On
 * construction it starts a coroutine on the Default dispatcher that collects installed manifests
 * for the module and environment, passing the first installed one to updateCandidateModule.
 * Subclasses override load and report through notifyProgress, notifyFailed and notifySucceed;
 * these change state only until the first success sets the current module. After that, newer
 * manifests wait as candidates, are published through candidateModule, and are promoted by
 * refresh. A companion set shared by every Loader records successfully loaded manifests.
 */
package com.ixmeto.offlinemodule.internal.data.loader

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.cleaner.Cleaner
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.LocalDataSource
import com.ixmeto.offlinemodule.internal.utilities.debug
import com.ixmeto.offlinemodule.internal.utilities.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 模块加载的抽象， 提供资源加载的抽象方法，以模块为单位进行加载与切换
 */
internal abstract class Loader constructor(
    val offlineModule: OfflineModule,
    val coroutineScope: CoroutineScope
) {


    //_currentModule 和 candidateModule 需要保护起来，加载时单线程操作
    @Volatile
    private var _candidateModule: MppManifest? = null

    @Volatile
    private var _currentModule: MppManifest? = null


    /**
     * Seeded from _candidateModule while it is still null; it is written only while a current
     * module exists, so collectors see candidates only after the first load succeeds.
     */
    private val candidateModuleFlow : MutableStateFlow<MppManifest?> = MutableStateFlow(_candidateModule)
    val candidateModule : Flow<MppManifest?>
        get() = candidateModuleFlow


    val currentModule: MppManifest?
        get() {
            log(TAG, "getCurrentModule -> currentModule=$_currentModule")
            return _currentModule
        }

    /**
     * 异步升级
     */
    internal fun updateCandidateModule(candidateModule: MppManifest?) {
        debug(TAG, "updateCandidateModule -> module=$candidateModule")
        debug(TAG, "updateCandidateModule -> currentModule=$_currentModule")
        debug(TAG, "updateCandidateModule -> candidateModule=$_candidateModule")
        // A null candidate always clears the pending one; a non-null one is taken only if it
        // differs from the current module. E.g. with current A, a list yielding A changes nothing,
        // while B becomes the candidate and is emitted.
        if (candidateModule == null || _currentModule != candidateModule) {
            _candidateModule = candidateModule
            debug(TAG, "updateCandidateModule -> update candidateModule$_candidateModule")
            if (_currentModule != null) {
                candidateModuleFlow.value = _candidateModule
                debug(TAG, "updateCandidateModule -> update candidateModuleFlow.value")
            }
        }
        log(TAG, "updateCandidateModule -> currentModule=$_currentModule, candidateModule=$_candidateModule")
    }

    private val stateFlow = MutableStateFlow<LoadState>(LoadState.IDLE())

    /**
     * Copy of the last emitted state, used by notifyProgress to skip repeated progress values.
     */
    private var state: LoadState = stateFlow.value

    companion object{

        private const val TAG = "Loader"

        private val activeModule = HashSet<MppManifest>()

        /**
         * The set is shared by all Loader instances, so Cleaner.cleanInstallDir runs only the
         * first time a manifest is added.
         */
        fun addActiveModule(mppManifest: MppManifest){
            log(TAG, "addActiveModule -> mppManifest=$mppManifest")
            if(!activeModule.contains(mppManifest)){
                activeModule.add(mppManifest)
                Cleaner.cleanInstallDir(mppManifest)
            }
        }

        fun isActiveModule(manifest: MppManifest?): Boolean {
            return activeModule.contains(manifest)
        }
    }
    /**
     * 异步加载入口
     */
    open fun load() {
    }

    init {
        coroutineScope.launch(Dispatchers.Default) {
            // envName must be non-null here, or the !! throws inside this coroutine.
            LocalDataSource.getModuleInfoFlow(
                offlineModule.moduleId,
                offlineModule.envName!!,
                null
            ).collect(ManifestFlowCollector(this@Loader))
        }
    }

    protected var loaderJob : Job? = null

    /**
     * 加载失败
     */
    protected fun notifyFailed(reason: FailedReason) {
        if (_currentModule == null) { //只能在第一次加载时回调失败
            state = LoadState.Failed().also {
                it.failedReason = reason
            }
            stateFlow.value = state
            log(TAG, "notifyFailed! currentState=${state}")
        }
    }

    /**
     * 加载进度
     */
    protected fun notifyProgress( progress: Int, desc: String) {
        //下载过程中是否某一次有加载结果，待确认
        if (_currentModule == null && progress != state.progress) {

            // Progress equal to the last state's is dropped. Since IDLE starts at 0, reporting 0,
            // 40, 40 emits a single LOADING with 40.
            state = LoadState.LOADING().also {
                it.progress = progress
                it.progressDesc = desc
            }
            stateFlow.value = state
            log(TAG, "notifyProgress! currentState=$state")
        }
    }

    /**
     * 加载成功
     */
    protected fun notifySucceed(module: MppManifest) {
        if (_currentModule == null){  //只能加载一次，切换操作换个方法
            _currentModule = module
            addActiveModule(module)
            // A candidate equal to the module just loaded is dropped because it is already
            // current.
            if(_candidateModule == module){
                _candidateModule = null
            }
            state = LoadState.Succeed().also {
                it.progress = 100
                it.progressDesc = "加载成功"
            }
            stateFlow.value = state
            log(TAG, "notifySucceed! currentModule=$_currentModule, candidateModule=$_candidateModule")
        }
    }

    /**
     *  强制切换当前模块
     */
    fun refresh() : MppManifest? {
        // Without a pending candidate the current module is kept; the result is null only if
        // nothing is current and no candidate waits.
        if (_candidateModule != null) {
            _currentModule = _candidateModule
            _candidateModule = null
        }
        log(TAG, "refresh -> currentModule=$_currentModule, candidateModule=$_candidateModule")
        return _currentModule
    }

    fun state() : Flow<LoadState>{
        return stateFlow
    }

}
