@file:JvmName("DeepLinkManagerKt")

package tools.amply.sdk.actions

/**
 * The url and campaign context are always present; "content" is added only when the data holds it
 * as a map.
 */
fun buildDeepLinkInfo(url: String, data: Map<String, Any>, context: ActionContext): Map<String, Any> = buildMap {
    put("url", url)
    (data["content"] as? Map<*, *>)?.let { put("content", it) }
    put("campaignId", context.campaignId)
    put("campaignName", context.campaignName)
    put("triggeringEvent", context.triggeringEvent)
    put("triggeringProperties", context.triggeringProperties)
}
