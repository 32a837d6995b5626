/*
 * Serializable session record holding an id, version, dates and its events.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable

/**
 * finishDate defaults to null when missing from input; every other property is required.
 */
@Serializable
internal data class SessionDto(
    val id: String,
    val number: SessionVersionDto,
    val startDate: String,
    val finishDate: String? = null,
    val events: List<EventDto>,
)
