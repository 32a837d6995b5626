/*
 * Exposes tracked state as a read-only StateFlow of Int values.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.flow.StateFlow

internal interface SessionTracker {

    fun state() : StateFlow<Int>
}
