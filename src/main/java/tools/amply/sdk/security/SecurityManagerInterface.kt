/*
 * Contract for turning a request's method, URL and payload into authentication headers.
 */
package tools.amply.sdk.security

interface SecurityManagerInterface {
    fun generateHeaders(method: String, url: String, payload: String): Map<String, String>
}
