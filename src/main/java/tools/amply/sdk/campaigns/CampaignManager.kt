/*
 * Loads campaign definitions and trigger events from a campaigns source, matches incoming events
 * against them, and executes the chosen campaign action. fetchCampaigns and loadCachedCampaigns
 * first apply any mute level carried in the loaded data. Then, if campaigns are enabled, they
 * replace the shared _campaigns and triggerEvents lists with freshly parsed values. evaluateMatch
 * reads those lists: an event must first pass the trigger-event gate, then each campaign gets a
 * data map keyed "@device", "@events" and so on, built by collectDataForDataSets and checked by
 * evaluateCampaign. The first campaign that passes decides the result, and activate joins
 * evaluateMatch and dispatch. Both lists start empty, so evaluateMatch returns null until a load
 * method has run and kept at least one campaign.
 */
package tools.amply.sdk.campaigns

import kotlinx.coroutines.CancellationException
import tools.amply.sdk.actions.Action
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.core.MuteMode
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.rules.Rule
import tools.amply.sdk.rules.RuleTracer
import tools.amply.sdk.storage.LocalSessionGateway
import tools.amply.sdk.time.TimeSyncManagerInterface
import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * Campaign manager implementation
 */
internal class CampaignManager(
    private val jsonLogicEvaluator: JsonLogicEvaluator = JsonLogicEvaluator,
    private val localSessionManager: LocalSessionGateway,
    private val actionFactory: ActionFactory,
    private val campaignsLoader: CampaignsSource,
    private val timeSyncManager: TimeSyncManagerInterface
) : CampaignManagerInterface {

    /**
     * Replaced wholesale, never mutated in place, by the two load methods. Maps that parseCampaign
     * rejects are dropped, so its size can be smaller than the number of campaigns in the loaded
     * data.
     */
    private var _campaigns: List<Campaign> = emptyList()
    /**
     * When non-empty, this gates evaluateMatch: an event must match one entry by name, lowercase
     * type and params before any campaign is evaluated. When empty, the gate is skipped and every
     * event reaches campaign evaluation.
     */
    private var triggerEvents: List<TriggerEvent> = emptyList()

    override val campaigns: List<Campaign>
        get() = _campaigns

    override suspend fun fetchCampaigns() {
        // Returning here leaves both lists as they were, so campaigns loaded earlier stay in
        // place.
        if (!MuteManager.mode.isConfigFetchEnabled()) {
            Logger.info("config", "Muted (level ${MuteManager.mode.level}) - config fetch skipped")
            return
        }
        Logger.info("config", "Config fetch started")
        // If loading throws, the exception leaves this suspend function before any assignment, so
        // the current lists are kept.
        val data = campaignsLoader.loadCampaigns()

        // Update mute state before applying campaigns
        data.mute?.let { level -> MuteManager.update(MuteMode.fromLevel(level)) }

        // Checked after the mute update so that a level received in this same response can disable
        // campaigns at once.
        if (MuteManager.mode.isCampaignsEnabled()) {
            // mapNotNull drops campaigns that fail to parse, so one malformed entry does not fail
            // the whole load.
            _campaigns = data.campaigns.mapNotNull { campaignMap -> parseCampaign(campaignMap) }
            triggerEvents = data.triggerEvents
            Logger.info("config", "Config fetch completed: ${_campaigns.size} campaigns loaded, ${triggerEvents.size} trigger events")
            _campaigns.forEach { campaign ->
                Logger.debug("campaign", "Campaign loaded: \"${campaign.name}\" (${campaign.id})")
            }
        } else {
            // Clearing here means a later unmute does not bring campaigns back until the next
            // fetch or cache load.
            _campaigns = emptyList()
            triggerEvents = emptyList()
            Logger.info("config", "Muted (level ${MuteManager.mode.level}) - campaigns disabled after config fetch")
        }
    }

    /**
     * Unlike fetchCampaigns, this has no config-fetch mute gate; only the campaigns-enabled check
     * applies, after the cached mute level has been applied.
     */
    override suspend fun loadCachedCampaigns() {
        val data = campaignsLoader.loadCachedCampaigns()

        // Update mute state from cache
        data.mute?.let { level -> MuteManager.update(MuteMode.fromLevel(level)) }

        // Muted: both lists are cleared before returning, the same outcome as the muted branch of
        // fetchCampaigns.
        if (!MuteManager.mode.isCampaignsEnabled()) {
            _campaigns = emptyList()
            triggerEvents = emptyList()
            Logger.debug("config", "Muted (level ${MuteManager.mode.level}) - cached campaigns not loaded")
            return
        }

        _campaigns = data.campaigns.mapNotNull { campaignMap -> parseCampaign(campaignMap) }
        triggerEvents = data.triggerEvents
        Logger.info("config", "Cached campaigns loaded: ${_campaigns.size} campaigns, ${triggerEvents.size} trigger events")
    }

    /**
     * Evaluate matching state without executing actions.
     *
     * @param event Event to evaluate
     * @param properties Event properties
     * @return MatchResult if a match is found, null otherwise
     */
    override suspend fun evaluateMatch(
        event: EventInterface,
        properties: Map<String, Any>
    ): MatchResult? {
        // Check mute state before any campaign evaluation
        if (!MuteManager.mode.isCampaignsEnabled()) return null

        Logger.debug("campaign", "Evaluating ${_campaigns.size} campaigns for event: ${event.name}")

        // A single memo instance is passed to every collectDataForDataSets call below, so Events
        // aggregation for all campaigns and actions of this event shares it.
        val eventsMemo = EventsAggregateMemo(
            localSessionManager = localSessionManager,
            timeSyncManager = timeSyncManager
        )

        // Check if event matches any trigger event definition
        if (triggerEvents.isNotEmpty()) {
            // The event type is compared as the lowercase name of its enum constant; for example,
            // a constant named CUSTOM only matches a trigger entry whose type is "custom".
            val matchingTriggerEvent = triggerEvents.find { triggerEvent ->
                triggerEvent.name == event.name &&
                    triggerEvent.type == event.type.name.lowercase() &&
                    matchesTriggerParams(triggerEvent.params, properties)
            }

            // No entry matched fully; the code below only logs why and then returns null.
            if (matchingTriggerEvent == null) {
                val hasMatchingName = triggerEvents.any {
                    it.name == event.name && it.type == event.type.name.lowercase()
                }

                if (!hasMatchingName) {
                    Logger.debug(
                        "campaign",
                        "Event ${event.name} (${event.type.name.lowercase()}) not in triggerEvents, skipping all campaigns"
                    )
                } else {
                    // Uses the first entry with this name and type, so the logged mismatch details
                    // describe only that entry, even if other entries share the name.
                    val triggerEvent = triggerEvents.first {
                        it.name == event.name && it.type == event.type.name.lowercase()
                    }
                    val expectedParams = triggerEvent.params
                    val mismatchedParams = expectedParams.filter { param ->
                        val actualValue = properties[param.name]
                        // A param counts as mismatched when the property is missing or fails
                        // compareValues, the same test matchesTriggerParams applies.
                        actualValue == null || !compareValues(actualValue, param.value, param.compareType)
                    }

                    val details = mismatchedParams.joinToString(", ") { param ->
                        val actualValue = properties[param.name]
                        "${param.name}: expected=${param.value}, actual=${actualValue ?: "<missing>"}"
                    }
                    val eventPropsStr = if (properties.isEmpty()) {
                        "<empty>"
                    } else {
                        properties.entries.joinToString(", ") { "${it.key}=${it.value}" }
                    }
                    Logger.debug(
                        "campaign",
                        "Event ${event.name} (${event.type.name.lowercase()}) matched triggerEvent but params mismatch: $details | eventProps=$eventPropsStr"
                    )
                }
                // Returns null both when the name is unknown and when only the params differ.
                return null
            }
        }

        // Campaigns are tried in list order, and the first one whose targeting and triggering pass
        // ends the search.
        for (campaign in _campaigns) {
            // Targeting and triggering data sets are combined and deduplicated with distinct(), so
            // each data set is collected once per campaign.
            val allDataSets = (campaign.targeting?.dataSets ?: emptyList()) +
                campaign.triggering.flatMap { it.dataSets }
            val data = collectDataForDataSets(
                event = event,
                eventProperties = properties,
                dataSets = allDataSets.distinct(),
                eventsMemo = eventsMemo
            )

            if (evaluateCampaign(campaign, data, event)) {
                var matchedAction: Action? = null
                // Actions are tried in order; the first one with null rules or passing rules is
                // chosen. Each action's rules see only the data from its own data sets, not the
                // campaign's map.
                for (action in campaign.actions) {
                    val actionData = collectDataForDataSets(
                        event = event,
                        eventProperties = properties,
                        dataSets = action.dataSets,
                        eventsMemo = eventsMemo
                    )

                    // If action has its own rules, evaluate them
                    val rules = action.rules
                    if (rules != null) {
                        if (rules.evaluate(actionData)) {
                            matchedAction = action
                            break
                        }
                    } else {
                        // No rules, action matches by default
                        matchedAction = action
                        break
                    }
                }

                // A campaign whose targeting and triggering pass but which has no matching action,
                // including one with no actions at all, still stops the loop.
                if (matchedAction != null) {
                    return MatchResult(campaign = campaign, action = matchedAction)
                }
                // The first matching campaign is final, even when none of its actions match
                return null
            }
        }

        // Also reached when _campaigns is empty.
        Logger.debug("campaign", "No campaigns matched for event: ${event.name}")
        return null
    }

    /**
     * Execute an action for a matched campaign/action pair.
     *
     * @param match The campaign/action match to execute
     * @param context Action context
     */
    override fun dispatch(match: MatchResult, context: ActionContext) {
        // Performs no mute or rule checks of its own and executes whatever match it is given.
        Logger.info("campaign", "✅ Campaign \"${match.campaign.name}\": MATCH - executing action")
        match.action.execute(context)
    }

    /**
     * Activate campaigns.
     * Internally calls [evaluateMatch] and [dispatch], then returns the campaign.
     *
     * @param event Event to process
     * @param properties Event properties
     * @return Campaign if one was activated, null otherwise
     */
    override suspend fun activate(
        event: EventInterface,
        properties: Map<String, Any>
    ): Campaign? {
        // Null when campaigns are muted, when the trigger-event gate rejects the event, or when no
        // campaign and action match.
        val match = evaluateMatch(event, properties) ?: return null

        // The context carries the raw event properties as given, not the collected data sets.
        val context = ActionContext(
            campaignId = match.campaign.id,
            campaignName = match.campaign.name,
            triggeringEvent = event.name,
            triggeringProperties = properties
        )

        dispatch(match, context)

        return match.campaign
    }

    /**
     * Evaluate a campaign's targeting and triggering rules, logging the trace.
     *
     * @param campaign Campaign to evaluate
     * @param data Data sets for JsonLogic evaluation
     * @param event Event being processed
     * @return true if campaign matches, false otherwise
     */
    private fun evaluateCampaign(
        campaign: Campaign,
        data: Map<String, Any?>,
        event: EventInterface
    ): Boolean {
        // Written first so that the targeting and trigger trace lines follow the campaign name.
        Logger.debug("campaign", campaign.name)

        // Check targeting
        var targetingOk = true
        // A campaign with no targeting counts as passing; targeting is evaluated against the same
        // data map as triggering.
        campaign.targeting?.let { targeting ->
            targetingOk = targeting.rules.evaluate(data)
            // The RuleTracer is built only when DEBUG logging is on, so the tracing work is
            // skipped at other levels.
            val trace = if (Logger.isEnabled(LogLevel.DEBUG)) {
                "\n" + RuleTracer(jsonLogicEvaluator).trace(targeting.rules.jsonLogic, data)
            } else ""
            val icon = if (targetingOk) "🎯" else "❌"
            val status = if (targetingOk) "targeting PASS" else "targeting FAIL"
            Logger.debug("campaign", "$icon $status$trace")
        } ?: run {
            Logger.debug("campaign", "🎯 targeting PASS (no rules)")
        }

        // When targeting fails, triggering is neither evaluated nor logged.
        if (!targetingOk) {
            return false
        }

        // Check triggering
        val anyMatch = campaign.triggering.any { triggering ->
            val triggered = triggering.rules.evaluate(data)
            // The trace re-evaluates this triggering's jsonLogic on the same data solely to
            // produce log text.
            val trace = if (Logger.isEnabled(LogLevel.DEBUG)) {
                "\n" + RuleTracer(jsonLogicEvaluator).trace(triggering.rules.jsonLogic, data)
            } else ""
            val icon = if (triggered) "⚡️" else "❌"
            val status = if (triggered) "trigger MATCH" else "trigger FAIL"
            Logger.debug("campaign", "$icon $status for \"${event.name}\"$trace")
            // any stops at the first true result, so later triggering entries are not evaluated or
            // logged.
            triggered
        }

        // An empty triggering list gives false, so a campaign whose triggering entries were all
        // dropped during parsing never matches.
        return anyMatch
    }

    /**
     * Refreshes the stored properties before reading them, unlike the Device branch of
     * collectDataForDataSets. nowTs is added only when absent, so a stored nowTs takes precedence.
     */
    override suspend fun getDeviceData(): Map<String, Any?> {
        localSessionManager.refreshProperties()
        val props = localSessionManager.getAllProperties().toMutableMap()
        if (!props.containsKey("nowTs")) props["nowTs"] = timeSyncManager.now()
        return props
    }

    override suspend fun getUserData(): Map<String, Any?> {
        // User may be separate; placeholder empty
        return emptyMap()
    }

    override suspend fun getSessionData(): Map<String, Any?> {
        val count = localSessionManager.sessionsCount()
        return mapOf("counter" to count)
    }

    override suspend fun getTriggeredEventData(type: DataSetType.TriggeredEvent): Map<String, Any?> {
        // A data set without an event name yields an empty map.
        val eventName = type.eventName ?: return emptyMap()
        // associate keeps the last value when a param name repeats.
        val props = type.params.associate { it.name to it.value }
        val ops = type.params.associate { it.name to it.compareType }
        // With no params, the unfiltered counting overloads are used; otherwise counts are
        // filtered by the param values and their compare operators.
        val globalCount = if (props.isEmpty()) {
            localSessionManager.getEventsCount(eventName)
        } else {
            localSessionManager.getEventsCount(eventName, props, ops)
        }
        val sessionCount = if (props.isEmpty()) {
            localSessionManager.getEventsCountInSession(eventName)
        } else {
            localSessionManager.getEventsCountInSession(eventName, props, ops)
        }
        // Both counts are always computed; countStrategy only picks which one becomes "counter",
        // while globalCounter and sessionCounter expose both.
        val count = when (type.countStrategy) {
            DataSetType.TriggeredEvent.CountStrategy.GLOBAL -> globalCount
            DataSetType.TriggeredEvent.CountStrategy.SESSION -> sessionCount
        }
        val paramsList = props.map { (k, v) -> mapOf("name" to k, "value" to v) }
        val base = mutableMapOf<String, Any?>(
            "name" to eventName,
            "counter" to count,
            "params" to paramsList,
            "type" to "custom",
            "countStrategy" to type.countStrategy.name.lowercase()
        )
        base["globalCounter"] = globalCount
        base["sessionCounter"] = sessionCount
        // If last event available, include ts/type
        val last = localSessionManager.getRecentEvents(20).find { it.name == eventName }
        // Only the 20 events returned by getRecentEvents(20) are searched. If none has this name,
        // lastTriggeredTs is absent and "type" stays "custom".
        if (last != null) {
            base["lastTriggeredTs"] = last.timestamp
            // Replaces the default "custom" type with the stored event's own type.
            base["type"] = last.type.toString()
        }
        return base
    }

    override suspend fun getCustomData(): Map<String, Any?> {
        return localSessionManager.getAllCustomProperties()
    }

    override suspend fun getEventsData(type: DataSetType.Events): Map<String, Any?> {
        // Explicit definitions are used as given. Otherwise definitions come from the recent
        // events, unfiltered and deduplicated by name, so the first event of each name decides its
        // type.
        val events = if (type.data.isNotEmpty()) {
            type.data
        } else {
            localSessionManager.getRecentEvents(20)
                .map { DataSetType.Events.Event(name = it.name, type = it.type, params = emptyList()) }
                .distinctBy { it.name }
        }

        val data = events.map { definition ->
            val props = definition.params.associate { it.name to it.value }
            val ops = definition.params.associate { it.name to it.compareType }
            // The global count fills "counter" and the session count fills "sessionCounter", both
            // filtered by the definition's params and operators.
            val globalCount = localSessionManager.getEventsCount(definition.name, definition.type, props, ops)
            val sessionCount = localSessionManager.getEventsCountInSession(definition.name, definition.type, props, ops)
            mapOf(
                "name" to definition.name,
                "type" to definition.type.toString(),
                "counter" to globalCount,
                "sessionCounter" to sessionCount,
                "params" to props.map { (k, v) -> mapOf("name" to k, "value" to v) }
            )
        }

        // Wrapped under "data", the same shape as the "@events" entry built in
        // collectDataForDataSets.
        return mapOf("data" to data)
    }

    /**
     * Parse campaign from config map
     */
    private fun parseCampaign(campaignMap: Map<String, Any?>): Campaign? {
        // Any exception while parsing, such as a ClassCastException when an actions or triggering
        // element is not a map, drops the whole campaign.
        return try {
            val id = campaignMap["id"] as? String ?: return null
            val name = campaignMap["name"] as? String ?: return null
            // A missing or non-list actions value gives an empty list; such a campaign can still
            // match and then makes evaluateMatch return null.
            val actionsList = campaignMap["actions"] as? List<*> ?: emptyList<Any>()
            val actions = actionsList.mapNotNull { parseAction(it as Map<String, Any?>) }

            // Targeting may be a map or a list whose first element is used. Anything else, or a
            // null from parseTargeting, leaves targeting null, which evaluateCampaign treats as a
            // pass.
            val targeting = when (val targetingValue = campaignMap["targeting"]) {
                is Map<*, *> -> parseTargeting(targetingValue as Map<String, Any?>)
                is List<*> -> {
                    // Handle array format - take first element
                    val firstElement = targetingValue.firstOrNull()
                    if (firstElement is Map<*, *>) {
                        parseTargeting(firstElement as Map<String, Any?>)
                    } else {
                        null
                    }
                }
                else -> null
            }
            val triggeringList = campaignMap["triggering"] as? List<*> ?: emptyList<Any>()
            // Triggering entries that parseTriggering rejects are dropped from the list.
            val triggering = triggeringList.mapNotNull { parseTriggering(it as Map<String, Any?>) }

            Campaign(
                id = id,
                name = name,
                actions = actions,
                targeting = targeting,
                triggering = triggering
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parse action from action map using ActionFactory
     */
    private fun parseAction(actionMap: Map<String, Any?>): Action? {
        // An action without a string id or type is dropped. Any rules or dataSets keys in
        // actionMap are not read; the factory receives null rules and an empty data-set list.
        val id = actionMap["id"] as? String ?: return null
        val type = actionMap["type"] as? String ?: return null
        // A missing or non-map data value becomes an empty map.
        val data = actionMap["data"] as? Map<String, Any> ?: emptyMap()

        return actionFactory.createAction(
            id = id,
            type = type,
            rules = null,
            dataSets = emptyList(),
            data = data
        )
    }

    /**
     * Parse targeting from config map
     */
    private fun parseTargeting(targetingMap: Map<String, Any?>): Targeting? {
        // Without a "rules" map there is no targeting. dataSetContexts may be a list of names or a
        // map of name to params; names DataSetType.fromString rejects are skipped.
        val rules = targetingMap["rules"] as? Map<String, Any?> ?: return null
        val dataSetsValue = targetingMap["dataSetContexts"]
        val dataSets = when (dataSetsValue) {
            is List<*> -> { // simple list of context strings
                dataSetsValue.mapNotNull { it as? String }.mapNotNull { name ->
                    DataSetType.fromString(name)
                }
            }
            is Map<*, *> -> { // map of name -> params
                dataSetsValue.entries.mapNotNull { (key, value) ->
                    val name = key as? String ?: return@mapNotNull null
                    DataSetType.fromString(name, value as? Map<String, Any?> ?: emptyMap())
                }
            }
            else -> return null
        }

        val rule = Rule(
            dataSets = dataSets,
            jsonLogic = rules,
            evaluator = jsonLogicEvaluator
        )

        return Targeting(
            rules = rule,
            dataSets = dataSets,
            rawDataSets = dataSetsValue as? Map<String, Any?>
        )
    }

    /**
     * Parse triggering from config map
     */
    private fun parseTriggering(triggeringMap: Map<String, Any?>): Triggering? {
        val rules = triggeringMap["rules"] as? Map<String, Any?> ?: return null
        // Triggering reads "dataSets" first and falls back to "dataSetContexts"; targeting reads
        // only "dataSetContexts".
        val dataSetsValue = triggeringMap["dataSets"] ?: triggeringMap["dataSetContexts"]
        val dataSets = when (dataSetsValue) {
            is List<*> -> { // simple list of context strings
                dataSetsValue.mapNotNull { it as? String }.mapNotNull { name ->
                    DataSetType.fromString(name)
                }
            }
            is Map<*, *> -> { // map of name -> params
                dataSetsValue.entries.mapNotNull { (key, value) ->
                    val name = key as? String ?: return@mapNotNull null
                    DataSetType.fromString(name, value as? Map<String, Any?> ?: emptyMap())
                }
            }
            else -> return null
        }

        val rule = Rule(
            dataSets = dataSets,
            jsonLogic = rules,
            evaluator = jsonLogicEvaluator
        )

        return Triggering(
            rules = rule,
            dataSets = dataSets,
            rawDataSets = dataSetsValue as? Map<String, Any?>
        )
    }

    /**
     * Collect data for the given data sets using real providers
     *
     * @param event The event being processed
     * @param eventProperties Properties of the event
     * @param dataSets Data sets to collect
     * @return Map of collected data
     */
    private suspend fun collectDataForDataSets(
        event: EventInterface,
        eventProperties: Map<String, Any>,
        dataSets: List<DataSetType>,
        eventsMemo: EventsAggregateMemo = EventsAggregateMemo(
            localSessionManager = localSessionManager,
            timeSyncManager = timeSyncManager
        )
    ): Map<String, Any?> {
        // Each data set type writes one fixed key, so a second data set of the same type, such as
        // two TriggeredEvent entries, overwrites the first.
        val result = mutableMapOf<String, Any?>()

        for (dataSet in dataSets) {
            when (dataSet) {
                is DataSetType.Device -> {
                    // Reads the properties without refreshing them; nowTs is filled from the time
                    // source only when absent.
                    val sessionProps = localSessionManager.getAllProperties().toMutableMap()
                    // provide current time baseline
                    if (!sessionProps.containsKey("nowTs")) {
                        sessionProps["nowTs"] = timeSyncManager.now()
                    }
                    result["@device"] = sessionProps
                }

                is DataSetType.User -> {
                    // The "@user" entry is always an empty map.
                    val userProps = emptyMap<String, Any>()
                    result["@user"] = userProps
                }

                is DataSetType.Custom -> {
                    val customProps = localSessionManager.getAllCustomProperties()
                    result["@custom"] = customProps
                }

                is DataSetType.Session -> {
                    val sessionCounter = localSessionManager.sessionsCount()
                    result["@session"] = mapOf("counter" to sessionCounter)
                }

                is DataSetType.TriggeredEvent -> {
                    // Counts use the current event's name and type, filtered by this data set's
                    // params, while "params" lists the event's actual properties.
                    // getTriggeredEventData instead counts the data set's own eventName.
                    val params = dataSet.params.associate { it.name to it.value }
                    val operators = dataSet.params.associate { it.name to it.compareType }

                    val eventCounter = when (dataSet.countStrategy) {
                        DataSetType.TriggeredEvent.CountStrategy.GLOBAL ->
                            localSessionManager.getEventsCount(event.name, event.type, params, operators)

                        DataSetType.TriggeredEvent.CountStrategy.SESSION ->
                            localSessionManager.getEventsCountInSession(event.name, event.type, params, operators)
                    }

                    val eventData = mutableMapOf<String, Any?>(
                        "name" to event.name,
                        "counter" to eventCounter,
                        "params" to eventProperties.map { (k, v) -> mapOf("name" to k, "value" to v) },
                        "type" to event.type.name.lowercase()
                    )
                    // If provided in eventProperties explicitly, include them
                    eventProperties["lastTriggeredTs"]?.let { eventData["lastTriggeredTs"] = it }

                    result["@triggeredEvent"] = eventData
                }

                is DataSetType.Events -> { /* handled below */ }
            }
        }

        // Collect all Events datasets in a single merged pass
        val eventsDataSets = dataSets.filterIsInstance<DataSetType.Events>()
        // All Events data sets are merged into one, so "@events" is built once, whatever their
        // order among the other data sets.
        if (eventsDataSets.isNotEmpty()) {
            val merged = DataSetType.Events.merge(eventsDataSets)
            result["@events"] = mapOf("data" to buildEventsRows(merged, eventsMemo))
        }

        return result
    }

    /**
     * Build event rows for a merged [DataSetType.Events] dataset.
     */
    internal suspend fun buildEventsRows(
        dataSet: DataSetType.Events,
        eventsMemo: EventsAggregateMemo = EventsAggregateMemo(
            localSessionManager = localSessionManager,
            timeSyncManager = timeSyncManager
        )
    ): List<Map<String, Any?>> {
        // Any failure but cancellation while aggregating yields an empty row list, so rules see no
        // events instead of the evaluation aborting.
        return try {
            // Rows follow the order of the merged definitions. A failure on any one row discards
            // every row.
            dataSet.data.map { eventDef -> buildEventRow(eventDef, eventsMemo) }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of becoming an
            // empty list.
            throw e
        } catch (t: Throwable) {
            Logger.error("campaign", "Failed to collect events data: ${t.message}")
            emptyList()
        }
    }

    /**
     * Build a single row for an Events declaration.
     */
    private suspend fun buildEventRow(
        eventDef: DataSetType.Events.Event,
        eventsMemo: EventsAggregateMemo
    ): Map<String, Any?> {
        // Both the aggregate and the reference time come from the shared memo.
        val aggregate = eventsMemo.aggregateFor(eventDef)
        val nowTs = eventsMemo.nowTs()

        val row = mutableMapOf<String, Any?>()
        eventDef.id?.let { row["id"] = it }
        row["name"] = eventDef.name
        row["type"] = eventDef.type.name.lowercase()
        row["counter"] = aggregate.count

        // Timestamps and elapsed times are added only when the count is above zero. coerceAtLeast
        // clamps future timestamps: with nowTs 1000 and lastTs 1500, msSinceLastTriggered is 0,
        // not -500.
        if (aggregate.count > 0) {
            aggregate.firstTs?.let {
                row["firstTriggeredTs"] = it
                row["msSinceFirstTriggered"] = (nowTs - it).coerceAtLeast(0L)
            }
            aggregate.lastTs?.let {
                row["lastTriggeredTs"] = it
                row["msSinceLastTriggered"] = (nowTs - it).coerceAtLeast(0L)
            }
        }

        // Echoes the declared filters, including compareType, not the values actually recorded.
        row["params"] = eventDef.params.map { p ->
            val param = mutableMapOf<String, Any?>(
                "name" to p.name,
                "value" to p.value,
                "compareType" to p.compareType
            )
            p.valueType?.let { param["valueType"] = it }
            param
        }

        return row
    }

    /**
     * Check if event properties match trigger event parameters
     *
     * @param triggerParams Parameters defined in trigger event
     * @param eventProperties Actual event properties
     * @return true if all trigger parameters match event properties
     */
    private fun matchesTriggerParams(
        triggerParams: List<DataSetType.EventParam>,
        eventProperties: Map<String, Any?>
    ): Boolean {
        // A trigger entry without params matches on name and type alone.
        if (triggerParams.isEmpty()) {
            return true // No parameter requirements
        }

        // A missing or null property fails every operator, including "!==", because the null check
        // runs first.
        return triggerParams.all { param ->
            val actualValue = eventProperties[param.name]
            actualValue != null && compareValues(actualValue, param.value, param.compareType)
        }
    }

    /**
     * Compare values using the specified operator
     */
    private fun compareValues(actual: Any?, expected: Any?, operator: String): Boolean {
        return when (operator) {
            "===" -> actual.toString() == expected.toString()
            "!==" -> actual.toString() != expected.toString()
            ">" -> toDouble(actual) > toDouble(expected)
            "<" -> toDouble(actual) < toDouble(expected)
            ">=" -> toDouble(actual) >= toDouble(expected)
            "<=" -> toDouble(actual) <= toDouble(expected)
            else -> actual.toString() == expected.toString()
        }
    }

    /**
     * Convert value to Double for numeric comparisons
     */
    private fun toDouble(value: Any?): Double {
        // Numbers widen to Double and strings are parsed: "12.5" gives 12.5, while "12a", null or
        // other types give NaN.
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: Double.NaN
            else -> Double.NaN
        }
    }
}
