package tools.amply.sdk.actions

/**
 * Shows campaign content to the user and reports the outcome through the resolution.
 */
interface CampaignPresenter {
    /**
     * Presents the campaign with given params and info
     * @param params Content of the campaign that should be presented
     * @param info Anything that caused this message to happen. Can be used to map user interaction with the campaign.
     * @param resolution An object that allows you to mark the campaign either ended or unavailable depending on whether presenter presented something to a user or not.
     *
     */
    fun present(params: Map<String, String>, info: Map<String, Any>, resolution: CampaignResolution)

    /**
     * Dismiss currently presented view
     */
    fun dismiss()
}
