/*
 * Serializable data class holding a capability's canonical key, kind and app version.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class CapabilityManifestDto(
    val canonicalKey: String,
    val kind: String,
    val appVersion: String
)
