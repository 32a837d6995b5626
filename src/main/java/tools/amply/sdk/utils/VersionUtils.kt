/*
 * Packs a dotted version string into one Long as major×100,000,000 + minor×10,000 + patch, so
 * "1.2.3" gives 100020003. Missing or non-numeric parts count as 0.
 */
package tools.amply.sdk.utils

object VersionUtils {
    fun normalizeVersion(version: String): Long {
        val parts = version.split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return major.toLong() * 100_000_000L + minor.toLong() * 10_000L + patch.toLong()
    }
}
