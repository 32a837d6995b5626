/*
 * Declares the operations the SDK core offers to the public Amply facade. initialize receives the
 * configuration and every collaborator: session tracking, database and local store providers,
 * device data, action factory and deep link manager. The remaining members track events, register
 * gates and listeners, and read or change user and custom property state. Members marked suspend
 * read stored data or wait for a gate decision, so callers must invoke them from a coroutine; the
 * rest return without suspending.
 */
package tools.amply.sdk.core

import tools.amply.sdk.AmplyBuildConfig
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * The SDK core behind [tools.amply.sdk.Amply]: tracking, gates, listeners and custom properties.
 */
internal interface AmplySDKInterface {
    companion object {
        /**
         * A const val needs a compile-time constant, so it is copied from the build config;
         * deviceUserAgent embeds it in every User-Agent header.
         */
        const val VERSION = AmplyBuildConfig.VERSION
    }

    /**
     * Every collaborator is passed in from outside, so an implementation builds none of them
     * itself.
     */
    fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset: DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    )

    fun trackEvent(eventName: String, properties: Map<String, Any>)
    /**
     * Suspends until a GateDecision for the event can be returned.
     */
    suspend fun trackGated(eventName: String, properties: Map<String, Any>): GateDecision
    fun trackSystemEvent(eventName: String, properties: Map<String, Any>)
    fun registerGate(baseUrl: String, presenter: CampaignPresenter, onAbort: AbortPolicy, timeoutMs: Long)
    fun capabilityManifest(appVersion: String): List<CapabilityManifestEntry>
    fun getSessionManager(): SessionManager
    suspend fun getRecentEvents(limit: Int): List<EventInterface>
    fun registerDeepLinkListener(listener: DeepLinkListener)
    fun setSystemEventsListener(listener: SystemEventsListener)
    /**
     * Unlike the custom property setters, this one accepts null.
     */
    fun setUserId(userId: String?)
    suspend fun getCustomProperty(key: String): Any?
    fun setCustomProperty(key: String, value: Any)
    fun setCustomProperties(properties: Map<String, Any>)
    fun removeCustomProperty(key: String)
    fun clearCustomProperties()
    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any>
}
