/*
 * Writes the campaigns string into mutable DataStore preferences under the amply_config key.
 */
package tools.amply.sdk.campaigns

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class AmplyConfigWriter(
    private val campaigns: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Overwrites any earlier value stored under that key.
        prefs[stringPreferencesKey("amply_config")] = campaigns
    }
}
