/*
 * Serializable request carrying one user, one device and their sessions; manifest defaults to an
 * empty list.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionRequestDto(
    val user: UserDto,
    val device: DeviceDto,
    val sessions: List<SessionDto>,
    val manifest: List<CapabilityManifestDto> = emptyList(),
)
