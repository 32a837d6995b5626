/*
 * Forwards an event to the session manager and suspends until recordEvent returns.
 */
package tools.amply.sdk.core

import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.session.SessionManager

internal suspend fun recordSessionEvent(
    sessionManager: SessionManager,
    event: EventInterface
) {
    sessionManager.recordEvent(event)
}
