/*
 * Gives timestamps from a replaceable provider; setNowProvider changes what every later nowTs
 * returns.
 */
package tools.amply.sdk.utils

object TimeSource {
    private var nowProvider: () -> Long = {
        PlatformUtils.currentTimeMillis()
    }

    fun setNowProvider(provider: () -> Long) {
        nowProvider = provider
    }

    fun nowTs(): Long = nowProvider()
}
