package tools.amply.sdk.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.campaigns.CampaignManager
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.campaigns.CampaignsLoader
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.AssignableSystemEventDispatcher
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventDispatcher
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClient
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.network.HttpClient
import tools.amply.sdk.network.deviceUserAgent
import tools.amply.sdk.security.SecurityManager
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.AmplySessionTracker
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.Time
import tools.amply.sdk.time.TimeSyncManager
import tools.amply.sdk.time.TimeSyncManagerInterface

internal class AmplySDK : AmplySDKInterface {
    private lateinit var config: AmplyConfig
    private lateinit var securityManager: SecurityManagerInterface
    private lateinit var apiClient: ApiClientInterface
    private lateinit var campaignManager: CampaignManagerInterface
    private lateinit var deepLinkManager: DeepLinkManager
    private lateinit var localSessionManager: LocalSessionManager
    private lateinit var timeSyncManager: TimeSyncManagerInterface

    // SDK-owned background scope for storage work and gated resolution.
    private val sdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private lateinit var sessionManager: SessionManager

    // Capability manifest source, consulted per call so gates registered after
    // initialize are visible without rebuilding the manager.
    private val gateRegistry = GateRegistry()

    // Internal tracker core, wired once initialize has finished building the
    // session collaborators. Null before initialize and when init was muted,
    // so the per-call guards' fail-open Proceed holds.
    private var resolutionOrchestrator: ResolutionOrchestrator? = null

    // Dispatcher backing the ResolutionOrchestrator's Main
    // presentation onto the caller's UI.
    private var mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    private var initializeCalled: Boolean = false

    /**
     * Checks if the SDK is operational (i.e., initialization completed its session wiring).
     */
    private val isOperational: Boolean
        get() = ::sessionManager.isInitialized

    /**
     * Ensures that initialize() has been called.
     * @throws IllegalStateException if initialize() has not been called
     */
    private fun ensureInitialized() {
        if (!initializeCalled) {
            throw IllegalStateException("SDK not initialized. Call initialize() first.")
        }
    }

    override fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset: DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    ) {
        this.config = config
        // Set before the mute check so that a muted SDK still counts as initialized: guarded calls
        // then return quietly instead of throwing.
        initializeCalled = true

        // Initialize MuteManager and resolve mute state
        runBlocking {
            MuteManager.initialize(localStoreProvider)
        }

        // A muted init leaves every lateinit collaborator unset, so each public method must check
        // isOperational before touching them.
        if (!MuteManager.mode.isInitEnabled) {
            Logger.info("sdk", "SDK muted at level ${MuteManager.mode.level} - initialization aborted")
            return
        }

        // Set up deep link manager
        this.deepLinkManager = deepLinkManager

        // Initialize security manager
        this.securityManager = SecurityManager(config)

        // Initialize API client
        this.apiClient = ApiClient(
            config = config,
            securityManager = securityManager,
            httpClient = HttpClient(config, securityManager, deviceUserAgent(deviceDataset))
        )

        // Initialize TimeSyncManager for client-server clock offset
        this.timeSyncManager = TimeSyncManager(localStoreProvider)
        // Published globally before the session collaborators are built, so anything that reads
        // Time during their construction already sees the synced clock.
        Time.manager = timeSyncManager

        // Initialize the SessionManager with database-dependent collaborators
        // wrapped in a try-catch - storage failures must not crash the host app.
        try {
            // Database creation and every step after it may throw; any failure leaves
            // sessionManager unset, which keeps isOperational false.
            val database = getAppDatabase(databaseBuilderProvider.provide())
            val sessionStorage = SessionStorage(database)
            // Forwards system events raised by the local session manager to the
            // SessionManager; the target is assigned once that manager exists.
            val customPropertyEventDispatcher = AssignableSystemEventDispatcher()
            val localSessionManager = LocalSessionManager(
                sessionStorage,
                localStoreProvider,
                deviceDataset,
                config,
                timeSyncManager,
                customPropertyEventDispatcher
            )
            this.localSessionManager = localSessionManager
            val amplySessionTracker = AmplySessionTracker(
                localSessionManager,
                apiClient,
                timeSyncManager
            ) { appVersion -> gateRegistry.manifest(appVersion) }
            val campaignsLoader = CampaignsLoader(apiClient, localStoreProvider)
            this.campaignManager = CampaignManager(
                localSessionManager = localSessionManager,
                actionFactory = actionFactory,
                campaignsLoader = campaignsLoader,
                timeSyncManager = timeSyncManager
            )
            // The gate predicate also queries the registry on each call instead of taking a
            // snapshot, for the same reason.
            val sessionManager = SessionManager(campaignManager, sessionTracker, amplySessionTracker, { url ->
                gateRegistry.isGate(url)
            })
            // The dispatcher target is assigned only after init, so events raised earlier by the
            // local session manager are not forwarded to a manager that is still being set up.
            sessionManager.init(config)
            customPropertyEventDispatcher.target = SystemEventDispatcher { event ->
                sessionManager.event(event)
            }
            // Assigned last among the session steps because this field alone decides
            // isOperational; an exception in any earlier step leaves the SDK non-operational.
            this.sessionManager = sessionManager

            // Build the internal tracker core onto the just-wired collaborators.
            resolutionOrchestrator = ResolutionOrchestrator(
                campaignManager,
                gateRegistry,
                { event -> recordSessionEvent(sessionManager, event) },
                { event ->
                    sessionManager.recordSystemEvent(event)
                },
                sdkScope,
                mainDispatcher,
                ForegroundClock(),
            )
        } catch (e: Throwable) {
            // Initialization failures are logged so the host keeps running;
            // an unset orchestrator makes the per-call guards fail open.
            Logger.error("sdk", "SDK initialization error: ${e.message}")
        }
    }

    override fun trackEvent(eventName: String, properties: Map<String, Any>) {
        ensureInitialized()
        // isOperational is false when initialize returned early on mute or when session wiring
        // threw, so tracking becomes a silent no-op instead of an exception; only a missing
        // initialize call throws.
        if (!isOperational) return
        val now = Clock.System.now().toEpochMilliseconds()
        val event = Event(
            name = eventName,
            timestamp = now,
            properties = properties,
            type = EventType.CUSTOM
        )

        sessionManager.event(event)
    }

    override suspend fun trackGated(eventName: String, properties: Map<String, Any>): GateDecision {
        // Fails open when initialize was not called, the SDK is muted,
        // or the orchestrator could not be built.
        val orchestrator = resolutionOrchestrator
        // Every unusable state resolves to Proceed with FailOpen, so a gated flow never blocks the
        // host, and unlike trackEvent this path never throws.
        return if (!initializeCalled || !isOperational || orchestrator == null) {
            GateDecision.Proceed(ProceedReason.FailOpen)
        } else {
            orchestrator.trackGated(eventName, properties)
        }
    }

    /**
     * Needs no initialize or mute check: the registry exists from construction, so gates can be
     * registered before initialize.
     */
    override fun registerGate(baseUrl: String, presenter: CampaignPresenter, onAbort: AbortPolicy, timeoutMs: Long) {
        gateRegistry.register(baseUrl, presenter, onAbort, timeoutMs)
    }

    override fun capabilityManifest(appVersion: String): List<CapabilityManifestEntry> =
        gateRegistry.manifest(appVersion)

    override fun trackSystemEvent(eventName: String, properties: Map<String, Any>) {
        ensureInitialized()
        if (!isOperational) return
        val now = Clock.System.now().toEpochMilliseconds()
        val event = Event(
            name = eventName,
            timestamp = now,
            properties = properties,
            type = EventType.SYSTEM
        )

        sessionManager.event(event)
    }

    /**
     * Throws in both cases, unlike the tracking calls: a missing initialize gives
     * IllegalStateException, and a muted or failed init fails the check.
     */
    override fun getSessionManager(): SessionManager {
        ensureInitialized()
        check(isOperational) {
            "SDK is muted (level ${MuteManager.mode.level}) and not operational."
        }
        return sessionManager
    }

    override suspend fun getRecentEvents(limit: Int): List<EventInterface> {
        ensureInitialized()
        if (!isOperational) return emptyList()
        return localSessionManager.getRecentEvents(limit)
    }

    /**
     * Skips ensureInitialized, so calling this before initialize drops the listener silently
     * instead of throwing.
     */
    override fun registerDeepLinkListener(listener: DeepLinkListener) {
        if (!isOperational) return
        deepLinkManager.registerDeepLinkListener(listener)
    }

    override fun setSystemEventsListener(listener: SystemEventsListener) {
        if (!isOperational) return
        sessionManager.systemEventListener = listener
    }

    /**
     * Also returns when the mute mode disables storage, even if the SDK is otherwise operational.
     */
    override fun setUserId(userId: String?) {
        if (!isOperational || !MuteManager.mode.isStorageEnabled)  return

        // Runs on IO under a SupervisorJob, so the call returns at once and one failing write does
        // not cancel sibling writes; failures are logged, as in the custom-property setters.
        sdkScope.launch {
            try {
                localSessionManager.setUserId(userId)
            } catch (e: Exception) {
                Logger.error("sdk", "Failed to set user id: ${e.message}")
            }
        }
    }

    override suspend fun getCustomProperty(key: String): Any? {
        ensureInitialized()
        if (!isOperational) return null
        return localSessionManager.getCustomProperty(key)
    }

    override fun setCustomProperty(key: String, value: Any) {
        if (!isOperational || !MuteManager.mode.isStorageEnabled) return

        // Persist in the background; failures are logged
        sdkScope.launch {
            try {
                localSessionManager.setCustomProperty(key, value)
            } catch (e: Exception) {
                Logger.error("custom_properties", "Failed to set custom property '$key': ${e.message}")
            }
        }
    }

    override fun setCustomProperties(properties: Map<String, Any>) {
        if (!isOperational || !MuteManager.mode.isStorageEnabled) return

        // Persist in the background; failures are logged
        sdkScope.launch {
            try {
                localSessionManager.setCustomProperties(properties)
            } catch (e: Exception) {
                Logger.error("custom_properties", "Failed to set custom properties: ${e.message}")
            }
        }
    }

    override fun removeCustomProperty(key: String) {
        if (!isOperational || !MuteManager.mode.isStorageEnabled) return

        // Persist in the background; failures are logged
        sdkScope.launch {
            try {
                localSessionManager.removeCustomProperty(key)
            } catch (e: Exception) {
                Logger.error("custom_properties", "Failed to remove custom property '$key': ${e.message}")
            }
        }
    }

    override fun clearCustomProperties() {
        if (!isOperational || !MuteManager.mode.isStorageEnabled) return

        // Persist in the background; failures are logged
        sdkScope.launch {
            try {
                localSessionManager.clearCustomProperties()
            } catch (e: Exception) {
                Logger.error("custom_properties", "Failed to clear custom properties: ${e.message}")
            }
        }
    }

    /**
     * Throws when muted instead of returning an empty map, unlike getRecentEvents.
     */
    override suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any> {
        ensureInitialized()
        check(isOperational) {
            "SDK is muted (level ${MuteManager.mode.level}) and not operational."
        }
        // The when is exhaustive over DataSetType, so a new subtype fails to compile here until it
        // is mapped.
        val data = when (type) {
            DataSetType.Device -> campaignManager.getDeviceData()
            DataSetType.User -> campaignManager.getUserData()
            DataSetType.Custom -> campaignManager.getCustomData()
            DataSetType.Session -> campaignManager.getSessionData()
            is DataSetType.TriggeredEvent -> campaignManager.getTriggeredEventData(type)
            is DataSetType.Events -> campaignManager.getEventsData(type)
        }
        return buildMap { data.forEach { (key, value) -> if (value != null) put(key, value) } }
    }
}
