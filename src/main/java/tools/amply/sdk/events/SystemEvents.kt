package tools.amply.sdk.events

/**
 * Contains a list of known system events that SDK sends to the Amply server.
 */
internal object SystemEvents {

    /** The name of the event called when SDK properly initialized and ready to handle events and track activity. */
    const val SDK_INITIALIZED: String = "SdkInitialized"
    /** The name of the event called when config fetch try started. */
    const val CONFIG_FETCH_STARTED: String = "ConfigFetchStarted"
    /** The name of the event called when config fetch try finished with a successful config fetch or a config fetch failure. */
    const val CONFIG_FETCH_FINISHED: String = "ConfigFetchFinished"
    /**
     * The name of the event called when user starting a new session.
     * Session ID can be obtained from the session object.
     */
    const val SESSION_START: String = "SessionStarted"
    /**
     * The name of the event called when the session ends and no events are expected during it.
     * This state is reset after SDK restart. */
    const val SESSION_END: String = "SessionFinished"
    /**
     * The name of the event called when the campaign layer is presented to user.
     * Campaign ID, variant ID, event ID and session should be provided.
     */
    const val CAMPAIGN_SHOWN: String = "CampaignShown"
    /**
     * The name of the event called when user triggers an event that is subscribed by one or more campaigns.
     */
    const val EVENT_TRIGGERED: String = "EventTriggered"
    /**
     * The name of the event called when user changes the value of custom event.
     *
     * Should contain previous property state regardless of value source (server or SDK by user manipulation)
     *
     * prev_value - previous value
     *
     * curr_value - current value
     */
    const val CUSTOM_PROPERTY_CHANGED: String = "CustomPropertyChanged"

    /**
     * The name of the event reported when a campaign is resolved.
     */
    const val CAMPAIGN_RESOLVED: String = "CampaignResolved"
}
