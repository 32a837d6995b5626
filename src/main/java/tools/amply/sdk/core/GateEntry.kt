package tools.amply.sdk.core

import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter

/**
 * One pending gate slot: the presenter to show, what to do on abort, its timeout and its
 * capability kind.
 */
data class GateEntry(
    val canonicalKey: String,
    val presenter: CampaignPresenter,
    val onAbort: AbortPolicy = AbortPolicy.Cancel,
    val timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS,
    val kind: CapabilityKind = CapabilityKind.Gate,
)
