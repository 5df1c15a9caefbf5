// Stand-in for the maker's media client library (io.evbenor.media, not served by any registry):
// the RTP parameter types and the logger hook; plain values, no media.
package io.evbenor.media.utils

import io.evbenor.webrtc.CommonRtpEncodingParameters

interface IMediaClientLogger {
    fun log(message: String)
    fun error(message: String)
}

internal inline fun <reified E : Enum<E>> parseEnum(value: String, text: (E) -> String): E =
    enumValues<E>().firstOrNull { text(it) == value }
        ?: throw IllegalArgumentException("Unknown ${E::class.simpleName} '$value'")

enum class RTCRtpMediaType(private val text: String) {
    RTCRtpMediaTypeAudio("audio"), RTCRtpMediaTypeVideo("video");

    companion object {
        fun fromString(value: String): RTCRtpMediaType = parseEnum(value) { it.text }
        fun value(type: RTCRtpMediaType): String = type.text
    }
}

enum class RtpHeaderDirection(private val text: String) {
    SendRecv("sendrecv"), SendOnly("sendonly"), RecvOnly("recvonly"), Inactive("inactive");

    companion object {
        fun fromString(value: String): RtpHeaderDirection = parseEnum(value) { it.text }
    }
}

data class RtcpFeedback(val type: String?, val parameter: String?)

data class LocalRtpCodecParameters(
    val kind: RTCRtpMediaType,
    val mimeType: String,
    val preferredPayloadType: Int? = null,
    val clockRate: Int? = null,
    val numChannels: Int? = null,
    val parameters: MutableMap<String, Any?> = mutableMapOf(),
    val rtcpFeedback: MutableList<RtcpFeedback> = mutableListOf(),
    val payloadType: Int? = null
)

/** A header extension the router offers; `uri` may be rewritten before the device loads it. */
data class RtpHeaderExtension(
    val kind: RTCRtpMediaType,
    var uri: String?,
    val preferredId: Int?,
    val preferredEncrypt: Boolean?,
    val direction: RtpHeaderDirection
)

data class RtpCapabilities(
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtensions: List<RtpHeaderExtension>
)

data class RtpHeaderExtensionParameters(val uri: String?, val id: Int?, val encrypted: Boolean? = false)

data class LocalRtcpParameters(val cname: String, val reducedSize: Boolean = true, val mux: Boolean? = true)

data class LocalRtpParameters(
    val mid: String?,
    val codecs: List<LocalRtpCodecParameters>,
    val headerExtension: List<RtpHeaderExtensionParameters>,
    val encodings: List<CommonRtpEncodingParameters>? = null,
    val rtcp: LocalRtcpParameters? = null
)
