/*
 * Defines two reason values, Completed and FailOpen, with no attached data or behavior.
 */
package tools.amply.sdk.core

enum class ProceedReason { Completed, FailOpen }
