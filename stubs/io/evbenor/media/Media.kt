// Stand-in for the maker's media client library (mediasoup-style, not served by any registry):
// keeps device, transport, producer and consumer state and raises their events; moves no media.
package io.evbenor.media

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.media.utils.parseEnum
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class Protocol(private val text: String) {
    Udp("udp"), Tcp("tcp");

    companion object {
        fun fromString(value: String): Protocol = parseEnum(value) { it.text }
    }
}

enum class IceCandidateType(private val text: String) {
    Host("host"), Srflx("srflx"), Prflx("prflx"), Relay("relay");

    companion object {
        fun fromString(value: String): IceCandidateType = parseEnum(value) { it.text }
    }
}

enum class TcpType(private val text: String) {
    Active("active"), Passive("passive"), So("so");

    companion object {
        fun fromString(value: String): TcpType = parseEnum(value) { it.text }
    }
}

enum class DtlsRole(private val text: String) {
    Auto("auto"), Client("client"), Server("server");

    companion object {
        fun fromString(value: String): DtlsRole = parseEnum(value) { it.text }
        fun value(role: DtlsRole): String = role.text
    }
}

data class IceParameters(val usernameFragment: String, val password: String, val iceLite: Boolean)

data class IceCandidate(
    val component: Int,
    val foundation: String?,
    val priority: Long,
    val ip: String,
    val protocol: Protocol,
    val port: Int,
    val type: IceCandidateType,
    val tcpType: TcpType?,
    val transport: String,
    val relatedAddress: String?,
    val relatedPort: Int?
)

data class DtlsFingerprint(val algorithm: String, val value: String)

data class DtlsParameters(val role: DtlsRole, val fingerprints: List<DtlsFingerprint>)

data class EmitData(val name: String, val data: Map<String, Any?>?)

class Device(private val logger: IMediaClientLogger) {
    private var capabilities: RtpCapabilities? = null
    var loaded: Boolean = false
        private set

    fun load(routerRtpCapabilities: RtpCapabilities) {
        check(!loaded) { "Device already loaded" }
        capabilities = routerRtpCapabilities
        loaded = true
        logger.log("Device | loaded ${routerRtpCapabilities.codecs.size} codecs, ${routerRtpCapabilities.headerExtensions.size} header extensions")
    }

    fun rtpCapabilities(): RtpCapabilities? = capabilities

    fun canProduce(kind: RTCRtpMediaType): Boolean = capabilities?.codecs?.any { it.kind == kind } == true

    fun createSendTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList()
    ): Transport = createTransport(true, id, iceParameters, iceCandidates, dtlsParameters, iceServers)

    fun createRecvTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList()
    ): Transport = createTransport(false, id, iceParameters, iceCandidates, dtlsParameters, iceServers)

    private fun createTransport(
        sending: Boolean,
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer>
    ): Transport {
        val caps = checkNotNull(capabilities) { "Device not loaded" }
        logger.log(
            "Device | ${if (sending) "send" else "recv"} transport $id: ufrag ${iceParameters.usernameFragment}, " +
                "${iceCandidates.size} candidates, ${iceServers.size} ICE servers, remote DTLS ${DtlsRole.value(dtlsParameters.role)}"
        )
        return Transport(id, sending, caps, dtlsParameters)
    }
}

class Transport internal constructor(
    val id: String,
    private val sending: Boolean,
    private val capabilities: RtpCapabilities,
    remoteDtlsParameters: DtlsParameters
) {
    private val events = Channel<EmitData>(Channel.UNLIMITED)
    val observer: Flow<EmitData> = events.receiveAsFlow()
    val externalObserver = MutableSharedFlow<EmitData>(extraBufferCapacity = 64)

    private val closed = MutableStateFlow(false)
    private val connected = AtomicBoolean(false)
    private val nextMid = AtomicInteger(0)
    private val produceLock = Mutex()
    private val producers = CopyOnWriteArrayList<Producer>()
    private val consumers = CopyOnWriteArrayList<Consumer>()
    private val cname = UUID.randomUUID().toString().take(8)
    private val localDtlsParameters = DtlsParameters(
        role = if (remoteDtlsParameters.role == DtlsRole.Client) DtlsRole.Server else DtlsRole.Client,
        fingerprints = listOf(
            DtlsFingerprint(
                "sha-256",
                MessageDigest.getInstance("SHA-256").digest("$id:${UUID.randomUUID()}".toByteArray())
                    .joinToString(":") { "%02X".format(it) }
            )
        )
    )

    /** Produces [track]; completes once "returnProduce" {producerId} arrives on [externalObserver]. */
    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream,
        codec: LocalRtpCodecParameters? = null,
        appData: Map<String, Any?> = emptyMap(),
        source: String = ""
    ): Producer = produceLock.withLock {
        check(sending) { "Transport $id is not a send transport" }
        check(!closed.value) { "Transport $id is closed" }
        check(track.getReadyState() !is MediaStreamTrackState.Ended) { "Track ${track.id} has ended" }
        val kind = mediaType(track.kind)
        require(codec == null || codec.kind == kind) { "Codec ${codec?.mimeType} does not match ${track.kind} track" }
        val codecs = (codec?.let { listOf(it) } ?: capabilities.codecs.filter { it.kind == kind })
            .map { it.copy(payloadType = it.payloadType ?: it.preferredPayloadType) }
        check(codecs.isNotEmpty()) { "No ${RTCRtpMediaType.value(kind)} codec in the device capabilities" }
        connectOnce()
        val rtpParameters = LocalRtpParameters(
            mid = nextMid.getAndIncrement().toString(),
            codecs = codecs,
            // Extensions whose uri is no longer a URI (renamed by the app) are not negotiated.
            headerExtension = capabilities.headerExtensions
                .filter { it.kind == kind && it.uri?.matches(Regex("^(urn|https?):\\S+$")) == true }
                .map { RtpHeaderExtensionParameters(it.uri, it.preferredId, it.preferredEncrypt ?: false) },
            encodings = listOf(CommonRtpEncodingParameters().apply { ssrc = Random.nextLong(1, 1L shl 32) }),
            rtcp = LocalRtcpParameters(cname = cname, reducedSize = true, mux = true)
        )
        val answer = merge(
            externalObserver.onSubscription {
                raise("produce", mapOf("kind" to RTCRtpMediaType.value(kind), "rtpParameters" to rtpParameters, "appData" to appData))
            },
            closed.filter { it }.map { null }
        ).first { it == null || it.name == "returnProduce" }
            ?: throw IllegalStateException("Transport $id closed while producing")
        val producerId = checkNotNull(answer.data?.get("producerId") as? String) { "returnProduce carries no producerId" }
        Producer(producerId, track, appData).also { producers += it }
    }

    fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String, Any?> = emptyMap()
    ): Consumer {
        check(!sending) { "Transport ${this.id} is not a receive transport" }
        check(!closed.value) { "Transport ${this.id} is closed" }
        require(rtpParameters.codecs.any { c -> capabilities.codecs.any { it.mimeType.equals(c.mimeType, ignoreCase = true) } }) {
            "Cannot consume producer $producerId: no codec in common with the device"
        }
        connectOnce()
        val track = if (kind == RTCRtpMediaType.RTCRtpMediaTypeAudio) AudioStreamTrack(id) else VideoStreamTrack(id)
        return Consumer(id, producerId, peerId, kind, track, appData).also { consumers += it }
    }

    fun close() {
        if (!closed.compareAndSet(expect = false, update = true)) return
        producers.forEach { it.close() }
        consumers.forEach { it.close() }
        raise("close", null)
        events.close()
    }

    private fun connectOnce() {
        if (!connected.compareAndSet(false, true)) return
        raise("connect", mapOf("dtlsParameters" to localDtlsParameters))
        raise("connectionstatechanged", mapOf("state" to "connected"))
    }

    private fun raise(name: String, data: Map<String, Any?>?) {
        events.trySend(EmitData(name, data))
    }

    private fun mediaType(kind: MediaStreamTrackKind) =
        if (kind == MediaStreamTrackKind.Audio) RTCRtpMediaType.RTCRtpMediaTypeAudio else RTCRtpMediaType.RTCRtpMediaTypeVideo
}

class Producer internal constructor(val id: String, val track: MediaStreamTrack, val appData: Map<String, Any?>) {
    var closed: Boolean = false
        private set

    /** Stops sending; the local track stays with its owner. */
    fun close() {
        closed = true
    }
}

class Consumer internal constructor(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: RTCRtpMediaType,
    val track: MediaStreamTrack,
    val appData: Map<String, Any?>
) {
    var closed: Boolean = false
        private set

    /** Stops receiving and ends the remote track. */
    fun close() {
        if (closed) return
        closed = true
        track.stop()
    }
}
