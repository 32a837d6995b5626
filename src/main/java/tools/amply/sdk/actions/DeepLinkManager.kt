/*
 * Passes a deep link to every registered listener and reports whether any of them claimed it.
 * buildDeepLinkInfo assembles the info map that listeners and the opened intent receive.
 */
package tools.amply.sdk.actions

class DeepLinkManager {
    private var deepLinkListeners: MutableList<DeepLinkListener> = mutableListOf()

    fun registerDeepLinkListener(listener: DeepLinkListener) {
        deepLinkListeners.add(listener)
    }

    fun removeDeepLinkListener(listener: DeepLinkListener) {
        deepLinkListeners.remove(listener)
    }

    /**
     * Every listener is called, even after one has claimed the link; with no listeners registered
     * the result is false.
     */
    fun handle(url: String, info: Map<String, Any>): Boolean {
        var handled = false
        deepLinkListeners.forEach {
            if (it.onDeepLink(url, info)) {
                handled = true
            }
        }
        return handled
    }
}

/**
 * "content" is added only when data holds a Map under that key; otherwise it is left out.
 */
fun buildDeepLinkInfo(url: String, data: Map<String, Any>, context: ActionContext): Map<String, Any> = buildMap {
    put("url", url)
    (data["content"] as? Map<*, *>)?.let { put("content", it) }
    put("campaignId", context.campaignId)
    put("campaignName", context.campaignName)
    put("triggeringEvent", context.triggeringEvent)
    put("triggeringProperties", context.triggeringProperties)
}
