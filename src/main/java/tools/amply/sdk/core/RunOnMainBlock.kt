package tools.amply.sdk.core

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps a `() -> Unit` so it can be passed as the `suspend CoroutineScope.() -> Unit`
 * body of `CoroutineScope.launch`.
 */
internal class RunOnMainBlock(private val block: () -> Unit) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; the block runs on whatever dispatcher the launch uses.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
