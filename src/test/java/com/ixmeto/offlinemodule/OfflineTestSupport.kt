/*
 * start() is the single entry point every test calls. It writes the settings the module reads,
 * resets its singletons by reflection, then sets up OfflineModuleInstaller, and that order
 * matters. server and routes are lazy and live for the whole test run, so published packages and
 * the request log carry over between tests.
 */
package com.ixmeto.offlinemodule

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixmeto.offlinemodule.internal.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.OfflineModuleInstaller
import com.ixmeto.offlinemodule.internal.api.ApiService
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import server.OfflinePackageRoutes
import server.StandInServer

/**
 * The offline module keeps process-wide state (its context, database, settings, and the server URL
 * that ApiService reads once), while Robolectric gives each test a new application in the same
 * class loader. So one stand-in server serves every test, and start() points the module's state at
 * the test's application before the provider starts it, as Android does at app start.
 */
object OfflineTestSupport {
    val server: StandInServer by lazy { StandInServer.start() }
    val routes: OfflinePackageRoutes by lazy { OfflinePackageRoutes(server) }

    fun start(agreement: Boolean = false): Application {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("xs_shared_preference", 0).edit()
            .putString("grape_setting.qt_server_url", routes.let { server.baseUrl() })
            .putBoolean("key_agreement", agreement).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        applicationContext = app
        // Clearing initialized lets OfflineModuleApp run its start again for this application.
        field(OfflineModuleApp::class.java, null, "initialized", false)
        // Without this, SpUtil would keep the preferences of the previous test's application.
        field(SpUtil.javaClass, null, "grapeSp", app.getSharedPreferences("xs_shared_preference", 0))
        // ApiService reads the server URL once a process: point it at this server whoever read it first.
        lazyValue(Class.forName("com.ixmeto.offlinemodule.internal.api.ApiService\$Companion"), "BASE_URL\$delegate", server.baseUrl())
        // apiService is replaced after BASE_URL so the new instance is built against this server.
        lazyValue(Class.forName("com.ixmeto.offlinemodule.internal.api.ApiServiceKt"), "apiService\$delegate", ApiService.create())
        // This comes last, once every setting above is in place.
        Robolectric.setupContentProvider(OfflineModuleInstaller::class.java)
        return app
    }

    /**
     * Reads a Kotlin lazy delegate from a static field and overwrites its _value, so later reads
     * return the new value whether or not it had been computed yet.
     */
    fun lazyValue(cls: Class<*>, name: String, value: Any) {
        val lazy = cls.getDeclaredField(name).apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value)
    }

    private fun field(cls: Class<*>, target: Any?, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    /** Waits up to 20 s for the condition, which background work makes true. */
    fun await(what: String, condition: () -> Boolean) = runBlocking {
        // Polls every 50 ms; when time runs out, withTimeout throws and fails the test.
        withTimeout(20_000) { while (!condition()) delay(50) }
        Unit
    }
}
