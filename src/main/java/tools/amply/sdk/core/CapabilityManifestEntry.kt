package tools.amply.sdk.core

/**
 * One capability the app declares to the backend, such as a registered gate, for an app version.
 */
data class CapabilityManifestEntry(
    val canonicalKey: String,
    val kind: CapabilityKind,
    val appVersion: String,
)

/** The kinds of capability a manifest entry can describe. */
enum class CapabilityKind { Gate }
