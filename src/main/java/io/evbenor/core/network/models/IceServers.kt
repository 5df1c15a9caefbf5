/*
 * ICE server DTOs; the response's list is null when the field is absent or null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServerData(val url: String, val username: String? = null, val credential: String? = null)

@Serializable
data class ICEServersResponse(val iceServers: List<IceServerData>? = null)
