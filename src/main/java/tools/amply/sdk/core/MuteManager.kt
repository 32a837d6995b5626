package tools.amply.sdk.core

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * Global mute state.
 *
 * Uses [LocalStoreProvider] for persistence.
 *
 * Two ways to set the mute level:
 * 1. [update] - persists the new level to storage
 * 2. Local override via [setLocalOverride] - applied on [initialize]
 *
 * A local override takes precedence over the persisted level. It is kept only in memory,
 * so it must be set again on each app launch; when applied it is also written to storage.
 *
 * Public [mode] is @Volatile for lock-free reads from any thread.
 */
object MuteManager {
    private const val STORE_NAME = "amply_mute"

    /**
     * Preferences key for mute level.
     * Stored as int 0-5 where 0 = OFF, 5 = DISABLED.
     */
    internal val MUTE_KEY: Preferences.Key<Int> = intPreferencesKey("amply_mute_level")

    @Volatile
    var mode: MuteMode = MuteMode.OFF
        private set

    private var store: DataStore<Preferences>? = null

    // Local override takes precedence over the persisted level
    private var localOverride: MuteMode? = null

    /**
     * Set a local mute override.
     *
     * When set, this takes precedence over the persisted mute level on [initialize].
     * The override is kept only in memory and must be set again on each app launch.
     *
     * Call this BEFORE [initialize] to ensure the override is applied.
     *
     * @param mode The local mute mode override, or null to clear.
     */
    fun setLocalOverride(mode: MuteMode?) {
        localOverride = mode
    }

    /**
     * Initialize mute manager and load persisted state.
     *
     * If a local override is set, it takes precedence over persisted state.
     * Otherwise, loads persisted mute level from LocalStoreProvider storage.
     *
     * @param localStoreProvider Provider for local storage
     */
    suspend fun initialize(localStoreProvider: LocalStoreProvider) {
        // The store must be assigned before the override branch, since that branch persists
        // through it.
        store = localStoreProvider.provide(STORE_NAME)

        // Check for local override first
        localOverride?.let { override ->
            mode = override
            // Persist the local override
            store?.edit { prefs ->
                prefs[MUTE_KEY] = override.level
            }
            Logger.info("sdk", "Mute mode set from local override: ${override.name} (level ${override.level})")
            // Returning here skips reading the persisted level, so the override wins even when
            // storage holds a different value.
            return
        }

        // No local override, load persisted mute level
        val persistedLevel = store!!.data.first()[MUTE_KEY] ?: 0
        // Unknown stored levels fall back to OFF through fromLevel.
        mode = MuteMode.fromLevel(persistedLevel)
        if (mode != MuteMode.OFF) {
            Logger.info("sdk", "Mute mode restored: ${mode.name} (level ${mode.level})")
        }
    }

    /**
     * Update the mute mode.
     *
     * Persists the new mute level to storage. Does nothing if the mode is unchanged.
     *
     * @param newMode The new mute mode.
     */
    suspend fun update(newMode: MuteMode) {
        // Check current state via mode to avoid unnecessary I/O
        if (mode == newMode) return

        val oldMode = mode
        // The in-memory mode changes before the write, so readers see the new level even if
        // persisting fails or the store is null.
        mode = newMode

        // Persist the new mute level
        store?.edit { prefs ->
            prefs[MUTE_KEY] = newMode.level
        }

        Logger.info("sdk", "Mute mode changed: ${oldMode.name} -> ${newMode.name} (level ${newMode.level})")
    }

    /**
     * Reset internal state.
     */
    fun reset() {
        // Clears the override as well, so the next initialize reads persisted state unless an
        // override is set again.
        mode = MuteMode.OFF
        store = null
        localOverride = null
    }
}
