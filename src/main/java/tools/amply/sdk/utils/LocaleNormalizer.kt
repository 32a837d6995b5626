/*
 * Turns a raw locale string such as zh_hant_tw into two tags: a short language tag and a full
 * locale tag. normalize runs parse, which splits the input and picks out language, script and
 * region subtags. It then runs applyRules, which fills in a Chinese script or rechecks the region,
 * and builds both tags from the same components. Null, blank or separator-only input falls back to
 * en-US.
 */
package tools.amply.sdk.utils

import java.util.Locale

/**
 * Normalizes locale identifiers into canonical `language-Script-REGION` tags.
 */
internal object LocaleNormalizer {
    /**
     * Fallback for empty input, which gives language "en" and locale "en-US".
     */
    private val DEFAULT_COMPONENTS = LocaleComponents(language = "en", script = null, region = "US")
    /**
     * TW, HK and MO select Hant. Any other region, or none, ends up as Hans.
     */
    private val SIMPLIFIED_REGIONS = setOf("CN", "SG", "MY")
    private val TRADITIONAL_REGIONS = setOf("TW", "HK", "MO")

    fun normalize(raw: String?): NormalizedLocale {
        val parts = parse(raw)
        val applied = applyRules(parts)
        val languageTag = buildLanguageTag(applied)
        val localeTag = buildLocaleTag(applied)
        return NormalizedLocale(language = languageTag, locale = localeTag)
    }

    private fun parse(raw: String?): LocaleComponents {
        if (raw.isNullOrBlank()) {
            return DEFAULT_COMPONENTS
        }
        // Underscores become hyphens, so pt_BR and pt-BR split the same way. Empty pieces from
        // doubled or trailing separators are dropped.
        val tokens = raw
            .replace('_', '-')
            .split('-')
            .filter { it.isNotBlank() }

        if (tokens.isEmpty()) {
            return DEFAULT_COMPONENTS
        }

        val language = tokens.first().lowercase()
        var script: String? = null
        var region: String? = null

        // Only the first script-shaped subtag and the first region-shaped subtag are kept, in
        // either order after the language. For example, zh_hant_tw gives zh, Hant and TW, and any
        // other subtag is ignored.
        for (token in tokens.drop(1)) {
            when {
                script == null && token.length == 4 && token.all { it.isLetter() } -> {
                    script = token.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                }
                region == null && token.length == 2 && token.all { it.isLetter() } -> {
                    region = token.uppercase()
                }
                // Three-digit numeric regions such as 419 are kept unchanged.
                region == null && token.all { it.isDigit() } && token.length == 3 -> {
                    region = token
                }
                else -> {
                    // Other subtags are ignored.
                }
            }
        }

        return LocaleComponents(language = language, script = script, region = region)
    }

    private fun applyRules(components: LocaleComponents): LocaleComponents {
        val language = components.language.ifBlank { DEFAULT_COMPONENTS.language }
        var script = components.script
        var region = components.region

        if (language == "zh") {
            region = region?.uppercase()
            // An explicit script wins. Otherwise zh-TW becomes zh-Hant-TW and a bare zh becomes
            // zh-Hans.
            script = script ?: when {
                region in TRADITIONAL_REGIONS -> "Hant"
                region in SIMPLIFIED_REGIONS -> "Hans"
                else -> "Hans"
            }
        } else {
            region = region?.let { candidate ->
                when {
                    candidate.length == 2 && candidate.all { it.isLetter() } -> candidate.uppercase()
                    candidate.length == 3 && candidate.all { it.isDigit() } -> candidate
                    else -> null
                }
            }
            script = script?.lowercase()?.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
        }

        return LocaleComponents(language = language, script = script, region = region)
    }

    /**
     * Portuguese keeps its region, as in "pt-BR", while other languages keep only the script, as
     * in "zh-Hant" or "en". Every zh input therefore carries a script here.
     */
    private fun buildLanguageTag(components: LocaleComponents): String {
        val segments = mutableListOf(components.language)
        when (components.language) {
            "pt" -> components.region?.let { segments.add(it) }
            "zh" -> components.script?.let { segments.add(it) }
            else -> components.script?.let { segments.add(it) }
        }
        return segments.joinToString(separator = "-")
    }

    /**
     * Joins every part that is present, for example zh-Hant-TW or en-US.
     */
    private fun buildLocaleTag(components: LocaleComponents): String {
        val segments = mutableListOf(components.language)
        components.script?.let { segments.add(it) }
        components.region?.let { segments.add(it) }
        return segments.joinToString(separator = "-")
    }

    // Upper-cases a single character using the root locale.
    private fun Char.titlecase(): String = toString().uppercase(Locale.ROOT)

    data class NormalizedLocale(
        val language: String,
        val locale: String
    )

    private data class LocaleComponents(
        val language: String,
        val script: String?,
        val region: String?
    )
}
