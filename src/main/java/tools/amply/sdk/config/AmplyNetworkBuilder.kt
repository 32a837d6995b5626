/*
 * Collects the two optional base URLs set inside a network block.
 */
package tools.amply.sdk.config

class AmplyNetworkBuilder {
    var configBaseUrl: String? = null
    var backendBaseUrl: String? = null
}
