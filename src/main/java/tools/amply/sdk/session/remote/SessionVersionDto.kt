/*
 * Serializable pair of integers, global and version; neither has a default, so decoding needs
 * both.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable

@Serializable
public data class SessionVersionDto(
    val global: Int,
    val version: Int,
)
