package tools.amply.sdk.actions

class DeepLinkManager {
    /**
     * Listeners run in registration order; the same listener can be added more than once.
     */
    private var deepLinkListeners: MutableList<DeepLinkListener> = mutableListOf()

    fun registerDeepLinkListener(listener: DeepLinkListener) {
        deepLinkListeners.add(listener)
    }

    fun removeDeepLinkListener(listener: DeepLinkListener) {
        deepLinkListeners.remove(listener)
    }

    /**
     * Every listener is called even after one handles the url, so all of them see each link.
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
