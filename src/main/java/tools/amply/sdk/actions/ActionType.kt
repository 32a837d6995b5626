/*
 * Each action kind with the exact string that factories match type against.
 */
package tools.amply.sdk.actions

enum class ActionType(val value: String) {
    RATE_REVIEW("rateReview"),
    DEEP_LINK("deepLink")
}
