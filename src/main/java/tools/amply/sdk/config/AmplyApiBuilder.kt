/*
 * Collects nullable app id and key values set inside an api block.
 */
package tools.amply.sdk.config

class AmplyApiBuilder {
    var appId: String? = null
    var apiKeyPublic: String? = null
    var apiKeySecret: String? = null
}
