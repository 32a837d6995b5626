/*
 * Lists three distinct reasons an action can be reported unavailable.
 */
package tools.amply.sdk.actions

enum class UnavailableReason { TimedOut, PresenterFailed, PresenterReported }
