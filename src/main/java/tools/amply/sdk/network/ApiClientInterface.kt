/*
 * Session upload and campaign fetch operations that ApiClient implements.
 */
package tools.amply.sdk.network

import tools.amply.sdk.session.remote.SessionRequestDto

internal interface ApiClientInterface {
    fun updateSession(request: SessionRequestDto): UpdateSessionResult
    fun fetchCampaigns(): String
}
