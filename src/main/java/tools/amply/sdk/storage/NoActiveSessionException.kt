/*
 * An IllegalStateException raised when an event is saved without an initialized session.
 */
package tools.amply.sdk.storage

class NoActiveSessionException :
    IllegalStateException("Attempts to save event in not initialized session")
