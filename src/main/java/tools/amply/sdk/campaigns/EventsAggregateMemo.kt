/*
 * Memoizes event aggregates and the current time for one instance's life, so repeated lookups
 * reach the session gateway or time sync only on first use. Declarations without params share one
 * full aggregate map, and filtered ones are cached per canonical key. Nothing is ever invalidated.
 */
package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.EventAggregate
import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.LocalSessionGateway
import tools.amply.sdk.time.TimeSyncManagerInterface

internal class EventsAggregateMemo(
    private val localSessionManager: LocalSessionGateway,
    private val timeSyncManager: TimeSyncManagerInterface,
) {
    private var nowTsSnapshot: Long? = null
    private var unfiltered: Map<Pair<String, EventType>, EventAggregate>? = null
    private val filtered = mutableMapOf<String, EventAggregate>()

    /**
     * The first call fixes the time, and later calls return that same snapshot.
     */
    suspend fun nowTs(): Long = nowTsSnapshot ?: timeSyncManager.now().also { nowTsSnapshot = it }

    suspend fun aggregateFor(declaration: DataSetType.Events.Event): EventAggregate {
        return if (declaration.params.isEmpty()) {
            // A missing name and type pair yields EMPTY rather than null.
            unfilteredAggregates()[declaration.name to declaration.type] ?: EventAggregate.EMPTY
        } else {
            val key = declaration.canonicalKey()
            // Declarations with equal canonical keys share one gateway query.
            filtered.getOrPut(key) {
                val filters = declaration.params.map { p ->
                    EventParamFilter(p.name, p.typedValue(), p.compareType)
                }
                localSessionManager.getFilteredEventAggregate(declaration.name, declaration.type, filters)
            }
        }
    }

    private suspend fun unfilteredAggregates(): Map<Pair<String, EventType>, EventAggregate> =
        unfiltered ?: localSessionManager.getEventAggregates().associate { it.name to it.type to it.aggregate }.also {
            unfiltered = it
        }
}
