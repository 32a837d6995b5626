/*
 * Android entry point that builds platform collaborators from the application and hands them to
 * one core SDK instance. All wiring happens eagerly in the constructor. It maps the public config
 * onto the core config, starts a session tracker with the application, and builds storage,
 * device-data and action components. It then initialises the core once. Later calls for tracking,
 * gating, listeners, user id, custom properties and data snapshots pass straight to that core.
 * Log-level and log-listener calls go to the shared Logger object instead, so they are not tied to
 * this instance.
 */
package tools.amply.sdk

import android.app.Application

import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.config.AmplyConfig
import tools.amply.sdk.core.AmplySDK
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.core.GateConfig
import tools.amply.sdk.core.GateDecision
import tools.amply.sdk.core.AmplyConfig as CoreAmplyConfig
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.LogListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

class Amply(
    val config: AmplyConfig,
    val application: Application
) {
    /**
     * Assigned once in init; every method except the logging ones delegates to it.
     */
    private val amplyCore: AmplySDKInterface
    
    init {
        // The fourth core argument is passed as null; the others come straight from the public
        // config.
        val coreConfig = CoreAmplyConfig(
            config.appId,
            config.apiKeyPublic,
            config.apiKeySecret,
            null,
            config.configBaseUrl,
            config.backendBaseUrl
        )
        
        // The tracker is initialised with the application before being handed to the action
        // factory and the core.
        val sessionTracker = PlatformSessionTracker().apply {
            init(application)
        }
        
        val databaseBuilderProvider = PlatformDatabaseBuilderProvider(application)
        val localStoreProvider = PlatformLocalStoreProvider(application)
        
        val deviceDataSet = PlatformDeviceDataSet(
            application,
            AdvertisingClient(application),
            AppIdClient(application)
        )
        
        // One manager instance is shared by the action factory and the core.
        val deepLinkManager = DeepLinkManager()
        val actionFactory = PlatformActionFactory(sessionTracker, deepLinkManager, application)
        
        // The core is initialised inside the constructor, so every delegated call below runs
        // against an initialised core.
        amplyCore = AmplySDK()
        amplyCore.initialize(
            coreConfig,
            sessionTracker,
            databaseBuilderProvider,
            localStoreProvider,
            deviceDataSet,
            actionFactory,
            deepLinkManager
        )
    }
    
    fun track(event: String, properties: Map<String, Any> = emptyMap()) {
        amplyCore.trackEvent(event, properties)
    }

    /**
     * Suspends until the core returns a gate decision, so it must be called from a coroutine.
     */
    suspend fun trackGated(event: String, properties: Map<String, Any> = emptyMap()): GateDecision {
        return amplyCore.trackGated(event, properties)
    }
    
    fun trackSystemEvent(eventName: String, properties: Map<String, Any> = emptyMap()) {
        amplyCore.trackSystemEvent(eventName, properties)
    }
    
    /**
     * When omitted, the abort policy defaults to Cancel and the timeout to the core's default in
     * milliseconds.
     */
    fun registerGate(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy = AbortPolicy.Cancel,
        timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS
    ) {
        amplyCore.registerGate(baseUrl, presenter, onAbort, timeoutMs)
    }
    
    fun registerDeepLinkListener(listener: DeepLinkListener) {
        amplyCore.registerDeepLinkListener(listener)
    }
    
    fun setSystemEventsListener(listener: SystemEventsListener) {
        amplyCore.setSystemEventsListener(listener)
    }

    /**
     * Null is accepted and forwarded unchanged.
     */
    fun setUserId(userId: String?) {
        amplyCore.setUserId(userId)
    }

    suspend fun getCustomProperty(key: String): Any? {
        return amplyCore.getCustomProperty(key)
    }

    fun setCustomProperty(key: String, value: Any) {
        amplyCore.setCustomProperty(key, value)
    }

    fun setCustomProperties(properties: Map<String, Any>) {
        amplyCore.setCustomProperties(properties)
    }

    fun removeCustomProperty(key: String) {
        amplyCore.removeCustomProperty(key)
    }

    fun clearCustomProperties() {
        amplyCore.clearCustomProperties()
    }

    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any> {
        return amplyCore.getDataSetSnapshot(type)
    }

    /**
     * The default limit is 30, and any value is forwarded to the core without checks.
     */
    suspend fun getRecentEvents(limit: Int = 30): List<EventInterface> {
        return amplyCore.getRecentEvents(limit)
    }

    fun setLogLevel(level: LogLevel) {
        Logger.setLevel(level)
    }

    /**
     * This overload lets callers pass a level name or null, and leaves interpreting it to Logger.
     */
    fun setLogLevel(level: String?) {
        Logger.setLevel(level)
    }

    /**
     * Reads the shared Logger level, not a per-instance setting.
     */
    fun getLogLevel(): LogLevel {
        return Logger.currentLevel
    }

    /**
     * Null is accepted and forwarded to Logger.
     */
    fun setLogListener(listener: LogListener?) {
        Logger.setListener(listener)
    }
}
