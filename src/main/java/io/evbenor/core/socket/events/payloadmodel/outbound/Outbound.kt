/*
 * Serializable models for room-socket requests and answers. They cover join and transport-creation
 * requests, router RTP capabilities with their codecs and header extensions, and created
 * transports with ICE and DTLS parameters. They also cover the answers to join, produce, room
 * state, polls, chat and livestream requests. SocketMessageResponseParser chooses among the answer
 * models by request type.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.models.StageStatus
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The only class here with required fields: decoding JSON that lacks forceTcp, producing or
 * consuming throws.
 */
@Serializable
data class CreateWebRTCTransportPayloadRequestModel(val forceTcp: Boolean, val producing: Boolean, val consuming: Boolean)

/**
 * A plain class with settable fields, so callers fill it step by step, and equality is by
 * identity.
 */
@Serializable
class JoinRoomPayloadRequestModel {
    var device: Device? = null
    var displayName: String? = null
    var audioMuted: Boolean? = null
    var rtpCapabilities: RouterCapabilitiesModel? = null
}

@Serializable
data class CodecRtcpFeedback(val type: String? = null, val parameter: String? = null)

/**
 * JSON keys must match these camelCase names, e.g. profileLevelId. A hyphenated key such as
 * profile-level-id counts as unknown and is ignored by the shared Json.
 */
@Serializable
data class CodecParameters(
    val startBitrate: Int? = null,
    val apt: Int? = null,
    val profileId: Int? = null,
    val packetizationMode: Int? = null,
    val levelAsymmetryAllowed: Int? = null,
    val profileLevelId: String? = null
)

@Serializable
data class Codec(
    val kind: String? = null,
    val mimeType: String? = null,
    val payloadType: Int? = null,
    val clockRate: Int? = null,
    val channels: Int? = null,
    val rtcpFeedback: List<CodecRtcpFeedback>? = null,
    val parameters: CodecParameters? = null,
    val preferredPayloadType: Int? = null
)

@Serializable
data class HeaderExtension(
    val kind: String? = null,
    val uri: String? = null,
    val preferredId: Int? = null,
    val preferredEncrypt: Boolean? = null,
    val direction: String? = null,
    val id: Int? = null,
    val encrypt: Boolean? = null
)

@Serializable
data class RouterCapabilitiesModel(val codecs: List<Codec>? = null, val headerExtensions: List<HeaderExtension>? = null)

@Serializable
data class Fingerprint(val algorithm: String? = null, val value: String? = null)

@Serializable
data class DtlsParameters(val fingerprints: List<Fingerprint>? = null, val role: String? = null)

@Serializable
data class IceParameters(val usernameFragment: String? = null, val password: String? = null, val iceLite: Boolean? = null)

/**
 * priority is Long because ICE priorities span the full unsigned 32-bit range, past the maximum of
 * Int.
 */
@Serializable
data class IceCandidate(
    val foundation: String? = null,
    val priority: Long? = null,
    val ip: String? = null,
    val protocol: String? = null,
    val port: Int? = null,
    val type: String? = null,
    val tcpType: String? = null
)

@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: IceParameters? = null,
    val iceCandidates: List<IceCandidate>? = null,
    val dtlsParameters: DtlsParameters? = null
)

/**
 * stageStatus accepts only OFF_STAGE or ON_STAGE; any other string makes decoding of the whole
 * join answer fail.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val waitlisted: Boolean? = null,
    val startedAt: String? = null,
    val waitlistedPeers: List<WebSocketMeetingPeerUser>? = null,
    val stageStatus: StageStatus? = null
)

@Serializable
data class RoomState(
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val roomUUID: String? = null,
    val roomName: String? = null,
    val displayTitle: String? = null
)

@Serializable
data class WebSocketRoomStateModel(val data: RoomState? = null)

@Serializable
data class WebSocketProduceModel(val id: String? = null)

/**
 * Polls and chat messages stay raw JsonObjects, so callers read their fields by key; the toString
 * of a string field keeps its JSON quotes.
 */
@Serializable
data class WebSocketPollsModel(val polls: List<JsonObject>? = null)

@Serializable
data class WebSocketChatMessagesModel(val messages: List<JsonObject>? = null)

@Serializable
data class WebSocketLiveStreamModel(val status: String? = null, val playbackUrl: String? = null)
