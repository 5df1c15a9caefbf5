/*
 * Serializable DTOs for the peer, consumer and transport payloads the server sends. Every field is
 * nullable with a null default, so a JSON object missing any key still decodes, and readers must
 * check each value. Consumer RTP parameters reuse Codec and HeaderExtension from the outbound
 * models.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import kotlinx.serialization.Serializable

@Serializable
data class Device(val name: String? = null, val version: String? = null)

@Serializable
data class MeetingPeerFlags(val hiddenParticipant: Boolean? = null)

@Serializable
data class MeetingPeerMetadata(val presetName: String? = null, val tag: String? = null)

/**
 * audioMuted and videoEnabled have opposite senses: true means muted for audio but on for video.
 */
@Serializable
data class WebSocketMeetingPeerUser(
    val peerId: String? = null,
    val userId: String? = null,
    val userName: String? = null,
    val audioMuted: Boolean? = null,
    val videoEnabled: Boolean? = null,
    val flags: MeetingPeerFlags? = null,
    val metadata: MeetingPeerMetadata? = null
)

@Serializable
data class WebSocketPeerLeftModel(val id: String? = null)

@Serializable
data class WebSocketPeerMuteModel(val peerId: String? = null)

@Serializable
data class WebSocketPeerPinnedModel(val peerId: String? = null)

@Serializable
data class WebSocketSelectedPeersModel(val audioPeers: List<String>? = null, val compulsoryPeers: List<String>? = null)

@Serializable
data class ConsumerAppData(val screenShare: Boolean? = null, val peerId: String? = null)

/**
 * ssrc is Long because RTP SSRC values are unsigned 32-bit and exceed Int above 2147483647.
 */
@Serializable
data class Encodings(val ssrc: Long? = null)

@Serializable
data class Rtcp(val cname: String? = null, val reducedSize: Boolean? = null, val mux: Boolean? = null)

@Serializable
data class ConsumerRtpParameters(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
    val encodings: List<Encodings>? = null,
    val rtcp: Rtcp? = null,
    val mid: String? = null
)

/**
 * A consumer event carrying only peerId still decodes, with id, kind and rtpParameters null.
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String? = null,
    val producerId: String? = null,
    val kind: String? = null,
    val rtpParameters: ConsumerRtpParameters? = null,
    val peerId: String? = null,
    val appData: ConsumerAppData? = null
)

@Serializable
data class WebSocketConsumerClosedModel(val id: String? = null)
