package tools.amply.sdk.core

import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter

/**
 * Registry of gate entries keyed by canonical URL.
 */
class GateRegistry {
    private val byKey = mutableMapOf<String, GateEntry>()

    fun register(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy = AbortPolicy.Cancel,
        timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS,
    ) {
        // Both registration and lookup go through canonicalUrlKey, so URL variants that share a
        // key map to one entry.
        val key = canonicalUrlKey(baseUrl)
        // Registering a URL whose key already exists replaces the earlier entry.
        byKey[key] = GateEntry(
            canonicalKey = key,
            presenter = presenter,
            onAbort = onAbort,
            timeoutMs = timeoutMs.coerceIn(GateConfig.MIN_TIMEOUT_MS, GateConfig.MAX_TIMEOUT_MS),
        )
    }

    /** Look up a gate entry for an arbitrary URL string. Returns null if not
     *  registered. */
    fun lookup(url: String?): GateEntry? {
        if (url == null) return null
        return byKey[canonicalUrlKey(url)]
    }

    fun isGate(url: String?): Boolean = lookup(url) != null

    /**
     * Returns a snapshot copy, so later registrations do not change a list already handed out.
     */
    fun canonicalKeys(): List<String> = byKey.keys.toList()

    fun entries(): List<GateEntry> = byKey.values.toList()

    /** Builds one capability manifest entry per registered gate. */
    fun manifest(appVersion: String): List<CapabilityManifestEntry> =
        byKey.values.map { CapabilityManifestEntry(it.canonicalKey, it.kind, appVersion) }
}
