package tools.amply.sdk.actions

/**
 * Lets the host app intercept deep links before they are opened.
 */
interface DeepLinkListener {
    /**
     *  Handle deep link event
     *  @return Whether it was handled or not. If event was handled, the url will NOT be opened.
     */
    fun onDeepLink(url: String, info: Map<String, Any>): Boolean
}
