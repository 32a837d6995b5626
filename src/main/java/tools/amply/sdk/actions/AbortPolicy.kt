/*
 * Names the two outcomes, cancel or proceed, of an abort decision.
 */
package tools.amply.sdk.actions

enum class AbortPolicy {
    Cancel, Proceed
}
