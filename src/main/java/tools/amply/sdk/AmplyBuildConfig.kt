/*
 * Holds the SDK version as a compile-time string constant.
 */
package tools.amply.sdk

object AmplyBuildConfig {
    const val VERSION = "0.6.0"
}
