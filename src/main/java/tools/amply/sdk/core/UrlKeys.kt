package tools.amply.sdk.core

import java.net.URLDecoder

/**
 * The key a gate is stored under: the URL without query and fragment, without a trailing slash,
 * with scheme and host lowercased, so an action URL with parameters finds the gate of its base.
 */
fun canonicalUrlKey(url: String): String {
    val base = url.trim().substringBefore('#').substringBefore('?').trimEnd('/')
    val schemeEnd = base.indexOf("://")
    // Without "://" the trimmed base is returned with its case kept.
    if (schemeEnd < 0) return base
    val pathStart = base.indexOf('/', schemeEnd + 3).let { if (it < 0) base.length else it }
    return base.substring(0, pathStart).lowercase() + base.substring(pathStart)
}

/** The URL's query parameters, decoded; a repeated name keeps its last value. */
fun parseQueryParams(url: String): Map<String, String> =
    url.substringBefore('#').substringAfter('?', "").split('&')
        .filter { it.isNotEmpty() }
        .associate { pair -> decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', "")) }

/**
 * A malformed escape such as "%zz" makes decoding throw, and the raw text is kept; '+' decodes to
 * a space.
 */
private fun decode(value: String): String = runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
