// Stand-in for the meeting server, a host that is not rebuilt: one netty-socketio server on one port
// serving the room socket (JSON requests and pushes), the media socket (protobuf "media" messages)
// and GET /iceservers, with rooms kept in memory. It moves no media.
package io.evbenor.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.listener.MultiTypeEventListener
import com.squareup.wire.Message
import io.evbenor.core.models.StageStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.ICEServersResponse
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.core.socket.events.payloadmodel.outbound.IceCandidate
import io.evbenor.core.socket.events.payloadmodel.outbound.IceParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketLiveStreamModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketProduceModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import media.ProducerKind
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerCreateRequest
import media.edge.ConsumerCreateResponse
import media.edge.ConsumerState
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.GlobalPeerPinningRequest
import media.edge.ParticipantInfo
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerState
import media.edge.ProducerToggleRequest
import media.edge.RecordingStartedBroadcastResponse
import media.edge.RecordingStoppedBroadcastResponse
import media.edge.SelectedPeers
import media.edge.SelectedPeersDiffEntry
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import media.edge.TransportCreateResponse
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import media.edge.RoomState as HiveRoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState as MeetingRoomState

/** The server's settings and seed data, the same for every room; readable from a JSON file. */
@Serializable
data class ServerSeed(
    val polls: List<JsonObject> = emptyList(),
    val messages: List<JsonObject> = emptyList(),
    val liveStream: WebSocketLiveStreamModel = WebSocketLiveStreamModel("OFFLINE", null),
    val waitingRoom: List<String> = emptyList(),
    val iceServers: List<IceServerData>? = listOf(IceServerData("turn:localhost:3478", "stub", "stub-secret"))
)

/** A producer of either socket; `rtp` is set for room-socket (mediasoup) producers only. */
private class Producer(
    val id: String, val peerId: String, val kind: String, var paused: Boolean, val screenShare: Boolean,
    val rtp: ConsumerRtpParameters?
) {
    fun state() = ProducerState(id, if (kind == "audio") ProducerKind.AUDIO else ProducerKind.VIDEO, paused, screenShare)
}

private class Peer(val id: String) {
    var name = id
    var audioMuted = false
    var roomClient: SocketIOClient? = null
    var mediaClient: SocketIOClient? = null
    var joined = false
    var waitlisted = false
    var hiveJoined = false
    var nextMid = 0
    val transports = HashMap<String, Boolean>() // room-socket transport id -> consuming
    val producers = LinkedHashMap<String, Producer>()
    val consumers = LinkedHashMap<String, Producer>() // consumer id -> the producer it consumes

    fun user() = WebSocketMeetingPeerUser(peerId = id, userName = name, audioMuted = audioMuted)
    fun info() = ParticipantInfo(id, id, name, producers.values.filter { it.rtp == null }.map { it.state() })
}

private class Room(val name: String) {
    val uuid = UUID.randomUUID().toString()
    val startedAt = Instant.now().toString()
    var recording = false
    val peers = LinkedHashMap<String, Peer>()

    /** Room-socket peers that joined and are not waiting, but [peer]. */
    fun joined(peer: Peer?) = peers.values.filter { it !== peer && it.joined && !it.waitlisted }

    /** Media-socket peers that completed their join, but [peer]. */
    fun hive(peer: Peer?) = peers.values.filter { it !== peer && it.hiveJoined }

    fun audioPeers() = hive(null).filter { p -> p.producers.values.any { it.rtp == null && it.kind == "audio" && !it.paused } }.map { it.id }
}

/** The meeting server stand-in on [port] of localhost; rooms are made on first use, by the socket query. */
class MediaServerStub(private val port: Int, private val seed: ServerSeed = ServerSeed()) {
    private val json = BaseApiService.json
    private val rooms = ConcurrentHashMap<String, Room>()
    private val delayed = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-pushes").apply { isDaemon = true } }
    private val server = SocketIOServer(Configuration().apply {
        hostname = "localhost"
        port = this@MediaServerStub.port
        socketConfig.isReuseAddress = true
    })

    init {
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addAfter(HTTP_ENCODER, "iceServers", IceServersHandler())
            }
        })
        server.addConnectListener { client -> log(client, "connected") }
        server.addDisconnectListener { client -> onDisconnect(client) }
        OutboundMeetingEventType.entries.forEach { type ->
            server.addEventListener(type.name, String::class.java) { client, text, ack -> onRoomRequest(client, type, text, ack) }
        }
        server.addMultiTypeEventListener("media", MultiTypeEventListener { client, args, ack ->
            val bytes = if (args.size() > 1) args.get<ByteArray?>(1) else null
            onMediaRequest(client, args.get<Number>(0).toInt(), bytes ?: ByteArray(0), ack)
        }, Int::class.javaObjectType, ByteArray::class.java)
    }

    fun start() {
        server.start()
        println("meeting server stand-in on http://localhost:$port")
    }

    fun stop() {
        server.stop()
        delayed.shutdownNow()
        println("meeting server stand-in stopped")
    }

    /** Starts or stops the recording of [roomName] and tells its media sockets. */
    fun setRecording(roomName: String, on: Boolean) {
        val room = rooms[roomName] ?: return println("record: no room $roomName")
        synchronized(room) {
            room.recording = on
            room.hive(null).forEach {
                if (on) push(it, MediaEvent.RECORDING_STARTED_BROADCAST, RecordingStartedBroadcastResponse(""))
                else push(it, MediaEvent.RECORDING_STOPPED_BROADCAST, RecordingStoppedBroadcastResponse(""))
            }
        }
        println("[$roomName] recording ${if (on) "started" else "stopped"}")
    }

    fun roomNames(): List<String> = rooms.keys.toList()

    /** The kinds of media the peer produces, over either socket. */
    fun producerKinds(peerId: String) = rooms.values.flatMap { room ->
        synchronized(room) { room.peers[peerId]?.producers?.values?.map { it.kind }.orEmpty() }
    }.toSet()

    private fun roomName(client: SocketIOClient) = client.handshakeData.getSingleUrlParam("roomName") ?: ""

    private fun peerId(client: SocketIOClient) = client.handshakeData.getSingleUrlParam("peerId") ?: client.sessionId.toString()

    private fun roomOf(client: SocketIOClient) = rooms.computeIfAbsent(roomName(client)) { Room(it) }

    /** The peer of [client], made on first use; called holding the room's lock. */
    private fun Room.peerOf(client: SocketIOClient) = peers.getOrPut(peerId(client)) { Peer(peerId(client)) }

    private fun log(client: SocketIOClient, text: String) = println("[${roomName(client)}/${peerId(client)}] $text")

    // ---- room socket ----

    private fun onRoomRequest(client: SocketIOClient, type: OutboundMeetingEventType, text: String?, ack: AckRequest) {
        log(client, type.name)
        val room = roomOf(client)
        val request = json.parseToJsonElement(text?.takeIf { it.isNotBlank() } ?: "{}").jsonObject
        var later: (() -> Unit)? = null
        val payload: JsonElement = synchronized(room) {
            val peer = room.peerOf(client).apply { roomClient = client }
            when (type) {
                OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES -> encode(RouterCapabilitiesModel.serializer(), capabilities)
                OutboundMeetingEventType.JOIN_ROOM -> joinRoom(room, peer, json.decodeFromJsonElement(JoinRoomPayloadRequestModel.serializer(), request))
                OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT -> {
                    val options = json.decodeFromJsonElement(CreateWebRTCTransportPayloadRequestModel.serializer(), request)
                    val transport = newTransport()
                    peer.transports[transport.id!!] = options.consuming
                    if (options.consuming) later = { room.joined(peer).flatMap { it.producers.values }.forEach { consume(room, peer, it) } }
                    encode(WebRtcCreateTransportModel.serializer(), transport)
                }
                OutboundMeetingEventType.PRODUCE -> {
                    val rtp = json.decodeFromJsonElement(ConsumerRtpParameters.serializer(), request.getValue("rtpParameters"))
                    val screenShare = request["appData"]?.jsonObject?.string("screenShare").toBoolean()
                    val producer = Producer(UUID.randomUUID().toString(), peer.id, request.string("kind") ?: "audio", false, screenShare, rtp)
                    peer.producers[producer.id] = producer
                    later = { room.joined(peer).filter { it.transports.containsValue(true) }.forEach { consume(room, it, producer) } }
                    encode(WebSocketProduceModel.serializer(), WebSocketProduceModel(producer.id))
                }
                OutboundMeetingEventType.CLOSE_PRODUCER -> {
                    peer.producers[request.string("producerId")]?.let { closeProducer(room, peer, it) }
                    JsonObject(emptyMap())
                }
                OutboundMeetingEventType.GET_ROOM_STATE -> encode(WebSocketRoomStateModel.serializer(), WebSocketRoomStateModel(
                    MeetingRoomState(room.joined(peer).map { it.user() }, room.uuid, room.name, room.name)
                ))
                OutboundMeetingEventType.GET_POLLS -> encode(WebSocketPollsModel.serializer(), WebSocketPollsModel(seed.polls))
                OutboundMeetingEventType.GET_CHAT_MESSAGES -> encode(WebSocketChatMessagesModel.serializer(), WebSocketChatMessagesModel(seed.messages))
                OutboundMeetingEventType.GET_LIVESTREAM -> encode(WebSocketLiveStreamModel.serializer(), seed.liveStream)
                else -> JsonObject(emptyMap()) // CONNECT_WEB_RTC_TRANSPORT, RESUME_CONSUMER, JOIN_STAGE
            }
        }
        if (ack.isAckRequested) ack.sendAckData(buildJsonObject { put("type", type.name); put("payload", payload) }.toString())
        // The client sets its receive transport up once it has read the ack, so consumers come a little later.
        later?.takeUnless { delayed.isShutdown }?.let { push -> delayed.schedule({ synchronized(room) { push() } }, 200, TimeUnit.MILLISECONDS) }
    }

    private fun joinRoom(room: Room, peer: Peer, request: JoinRoomPayloadRequestModel): JsonElement {
        if (peer.joined) leaveRoom(room, peer)
        peer.name = request.displayName ?: peer.id
        peer.audioMuted = request.audioMuted ?: false
        peer.waitlisted = peer.name in seed.waitingRoom
        val answer = WebSocketJoinRoomModel(
            peers = room.joined(peer).map { it.user() },
            waitlisted = peer.waitlisted,
            startedAt = room.startedAt,
            waitlistedPeers = room.peers.values.filter { it !== peer && it.joined && it.waitlisted }.map { it.user() },
            stageStatus = StageStatus.OFF_STAGE
        )
        peer.joined = true
        if (!peer.waitlisted) {
            val text = json.encodeToString(WebSocketMeetingPeerUser.serializer(), peer.user())
            room.joined(peer).forEach { it.roomClient?.sendEvent("PEER_JOINED", text) }
        }
        return encode(WebSocketJoinRoomModel.serializer(), answer)
    }

    /** The peer leaves the room-socket room: its producers and consumers go, and the others hear of it. */
    private fun leaveRoom(room: Room, peer: Peer) {
        val announced = peer in room.joined(null)
        dropMedia(room, peer, hive = false)
        peer.transports.clear()
        peer.joined = false
        if (!announced) return
        val text = json.encodeToString(WebSocketPeerLeftModel.serializer(), WebSocketPeerLeftModel(peer.id))
        room.joined(peer).forEach { it.roomClient?.sendEvent("PEER_LEFT", text) }
    }

    /** Makes a consumer of [producer] for [peer], once, and pushes NEW_CONSUMER to it. */
    private fun consume(room: Room, peer: Peer, producer: Producer) {
        val rtp = producer.rtp ?: return
        val client = peer.roomClient ?: return
        if (peer.consumers.containsValue(producer) || room.peers[producer.peerId]?.producers?.get(producer.id) !== producer) return
        val id = UUID.randomUUID().toString()
        peer.consumers[id] = producer
        val model = WebSocketConsumerModel(
            id = id,
            producerId = producer.id,
            kind = producer.kind,
            peerId = producer.peerId,
            appData = ConsumerAppData(screenShare = producer.screenShare, peerId = producer.peerId),
            rtpParameters = ConsumerRtpParameters(
                codecs = rtp.codecs.orEmpty().map { it.copy(rtcpFeedback = it.rtcpFeedback.orEmpty(), parameters = it.parameters ?: CodecParameters()) },
                headerExtensions = rtp.headerExtensions.orEmpty(),
                encodings = listOf(Encodings(Random.nextLong(1, 1L shl 32))),
                rtcp = Rtcp(rtp.rtcp?.cname ?: producer.peerId.take(8), reducedSize = true, mux = true),
                mid = (peer.nextMid++).toString()
            )
        )
        println("[${room.name}/${peer.id}] NEW_CONSUMER ${producer.kind} of ${producer.peerId}")
        client.sendEvent("NEW_CONSUMER", json.encodeToString(WebSocketConsumerModel.serializer(), model))
    }

    /** Forgets every consumer of [producer]; room-socket consumers are told with CONSUMER_CLOSED. */
    private fun closeConsumers(room: Room, producer: Producer) = room.peers.values.forEach { peer ->
        peer.consumers.filterValues { it === producer }.keys.forEach { id ->
            peer.consumers.remove(id)
            if (producer.rtp == null) return@forEach
            val text = json.encodeToString(WebSocketConsumerClosedModel.serializer(), WebSocketConsumerClosedModel(id))
            peer.roomClient?.sendEvent("CONSUMER_CLOSED", text)
        }
    }

    /** Forgets one of the peer's producers and every consumer of it; the media room hears of a Hive producer's end. */
    private fun closeProducer(room: Room, peer: Peer, producer: Producer) {
        peer.producers.remove(producer.id)
        closeConsumers(room, producer)
        if (producer.rtp != null || !peer.hiveJoined) return
        val closed = PeerProducerCloseBroadcastResponse(peer.id, producer.state())
        room.hive(peer).forEach { push(it, MediaEvent.PEER_PRODUCER_CLOSE_BROADCAST, closed) }
    }

    /** Forgets the peer's producers and consumers of one socket; the others' consumers of them go too. */
    private fun dropMedia(room: Room, peer: Peer, hive: Boolean) {
        peer.producers.values.filter { (it.rtp == null) == hive }.forEach { closeProducer(room, peer, it) }
        peer.consumers.values.removeIf { (it.rtp == null) == hive }
    }

    /**
     * The ICE candidate port and the DTLS fingerprint here are random, and nothing listens on that
     * port or holds a certificate with that fingerprint, so a client's connect attempt cannot
     * complete. A working WebRTC server gives a candidate it listens on and the fingerprint of its
     * own certificate, which the client's DTLS handshake checks.
     */
    private fun newTransport() = WebRtcCreateTransportModel(
        id = UUID.randomUUID().toString(),
        iceParameters = IceParameters(randomText(16), randomText(32), iceLite = true),
        iceCandidates = listOf(IceCandidate("udpcandidate", 1076302079, "127.0.0.1", "udp", Random.nextInt(40000, 50000), "host")),
        dtlsParameters = DtlsParameters(
            listOf(Fingerprint("sha-256", Random.nextBytes(32).joinToString(":") { "%02X".format(it) })),
            role = "auto"
        )
    )

    private fun randomText(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToJsonElement(serializer, value)

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    // ---- media socket ----

    private fun onMediaRequest(client: SocketIOClient, eventId: Int, bytes: ByteArray, ack: AckRequest) {
        val event = MediaEvent.entries.firstOrNull { it.id == eventId } ?: return log(client, "media: unknown event $eventId")
        log(client, "media $event")
        val room = roomOf(client)
        val answer: Message<*, *>? = synchronized(room) {
            val peer = room.peerOf(client).apply { mediaClient = client }
            val others = room.hive(peer)
            when (event) {
                MediaEvent.JOIN_ROOM -> {
                    if (peer.hiveJoined) leaveMedia(room, peer)
                    peer.name = PeerJoinRequest.ADAPTER.decode(bytes).display_name.ifEmpty { peer.id }
                    null
                }
                MediaEvent.CREATE_WEBRTC_TRANSPORT -> TransportCreateResponse(UUID.randomUUID().toString())
                MediaEvent.SELF_JOIN_COMPLETE -> {
                    val answer = PeerJoinCompleteResponse(
                        participants = others.map { it.info() },
                        room_state = HiveRoomState(room.uuid, room.name, room.name, room.recording),
                        selected_peers = SelectedPeers(audio_peers = room.audioPeers(), compulsory_peers = emptyList())
                    )
                    peer.hiveJoined = true
                    others.forEach {
                        push(it, MediaEvent.PEER_JOINED_BROADCAST, PeerJoinBroadcastResponse(peer.info()))
                        push(it, MediaEvent.SELECTED_PEER_DIFF, SelectedPeersDiffResponse(listOf(SelectedPeersDiffEntry(peer.id, 1))))
                    }
                    answer
                }
                MediaEvent.PRODUCER_CREATE -> {
                    val request = ProducerCreateRequest.ADAPTER.decode(bytes)
                    val kind = if (request.kind == ProducerKind.AUDIO) "audio" else "video"
                    val producer = Producer(UUID.randomUUID().toString(), peer.id, kind, request.pause, request.screen_share, null)
                    peer.producers[producer.id] = producer
                    others.forEach { push(it, MediaEvent.PEER_PRODUCER_CREATE_BROADCAST, PeerProducerCreateBroadcastResponse(peer.id, producer.state())) }
                    ProducerCreateResponse(producer.id)
                }
                MediaEvent.PRODUCER_TOGGLE -> {
                    val request = ProducerToggleRequest.ADAPTER.decode(bytes)
                    peer.producers[request.producer_id]?.takeIf { it.rtp == null }?.let { producer ->
                        producer.paused = request.pause
                        others.forEach { push(it, MediaEvent.PEER_PRODUCER_TOGGLE_BROADCAST, PeerProducerToggleBroadcastResponse(peer.id, producer.state())) }
                        if (producer.kind != "audio") return@let
                        val selected = SelectedPeersResponse(room.audioPeers(), emptyList())
                        room.hive(null).forEach { push(it, MediaEvent.SELECTED_PEER, selected) }
                    }
                    null
                }
                MediaEvent.PRODUCER_CLOSE -> {
                    peer.producers[ProducerCloseRequest.ADAPTER.decode(bytes).producer_id]?.let { closeProducer(room, peer, it) }
                    null
                }
                MediaEvent.CONSUMER_CREATE -> {
                    val request = ConsumerCreateRequest.ADAPTER.decode(bytes)
                    val producers = room.peers[request.peer_id]?.producers?.values.orEmpty()
                        .filter { it.rtp == null && (request.producer_ids.isEmpty() || it.id in request.producer_ids) }
                    ConsumerCreateResponse(producers.map { producer ->
                        val id = peer.consumers.entries.firstOrNull { it.value === producer }?.key
                            ?: UUID.randomUUID().toString().also { peer.consumers[it] = producer }
                        ConsumerState(id, producer.id, producer.peerId, producer.state().kind, producer.paused, producer.screenShare)
                    })
                }
                MediaEvent.CONSUMER_CLOSE -> {
                    ConsumerCloseRequest.ADAPTER.decode(bytes).consumer_ids.forEach { peer.consumers.remove(it) }
                    null
                }
                MediaEvent.GLOBAL_PIN_PEER -> {
                    val pinned = GlobalPeerPinningRequest.ADAPTER.decode(bytes).participant_id
                    val message = if (pinned.isEmpty()) null else GlobalPeerPinningBroadcastResponse(pinned)
                    room.hive(null).forEach { push(it, MediaEvent.GLOBAL_PEER_PIN_BROADCAST, message) }
                    null
                }
                else -> null
            }
        }
        if (ack.isAckRequested) ack.sendAckData(answer?.encode() ?: ByteArray(0))
    }

    /** The peer leaves the media room: its producers and consumers go, and the others hear of it. */
    private fun leaveMedia(room: Room, peer: Peer) {
        dropMedia(room, peer, hive = true)
        if (peer.hiveJoined) room.hive(peer).forEach { push(it, MediaEvent.PEER_LEAVE_BROADCAST, PeerLeaveBroadcastResponse(peer.id)) }
        peer.hiveJoined = false
    }

    private fun push(peer: Peer, event: MediaEvent, message: Message<*, *>?) {
        peer.mediaClient?.sendEvent("media", event.id, null, message?.encode())
    }

    /** A closed room socket leaves the room, a closed media socket the media room. */
    private fun onDisconnect(client: SocketIOClient) {
        log(client, "disconnected")
        val room = rooms[roomName(client)] ?: return
        synchronized(room) {
            val peer = room.peers[peerId(client)] ?: return
            if (peer.roomClient === client) leaveRoom(room, peer).also { peer.roomClient = null }
            if (peer.mediaClient === client) leaveMedia(room, peer).also { peer.mediaClient = null }
            if (peer.roomClient == null && peer.mediaClient == null) room.peers.remove(peer.id)
        }
    }

    /** GET /iceservers, answered from the seed; anything else goes on to socket.io. */
    private inner class IceServersHandler : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg !is FullHttpRequest || msg.method() != HttpMethod.GET || QueryStringDecoder(msg.uri()).path() != "/iceservers") {
                ctx.fireChannelRead(msg)
                return
            }
            msg.release()
            println("GET /iceservers")
            val body = json.encodeToString(ICEServersResponse.serializer(), ICEServersResponse(seed.iceServers)).toByteArray()
            val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body))
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json")
                .setInt(HttpHeaderNames.CONTENT_LENGTH, body.size)
                .set(HttpHeaderNames.CONNECTION, "close")
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
        }
    }

    private companion object {
        val capabilities = RouterCapabilitiesModel(
            codecs = listOf(
                Codec(kind = "audio", mimeType = "audio/opus", preferredPayloadType = 100, clockRate = 48000, channels = 2,
                    rtcpFeedback = listOf(CodecRtcpFeedback("transport-cc", ""))),
                Codec(kind = "video", mimeType = "video/VP8", preferredPayloadType = 101, clockRate = 90000,
                    rtcpFeedback = listOf("nack" to "", "nack" to "pli", "ccm" to "fir", "goog-remb" to "", "transport-cc" to "")
                        .map { CodecRtcpFeedback(it.first, it.second) })
            ),
            headerExtensions = listOf(
                Triple("audio", "urn:ietf:params:rtp-hdrext:sdes:mid", 1),
                Triple("video", "urn:ietf:params:rtp-hdrext:sdes:mid", 1),
                Triple("audio", "urn:ietf:params:rtp-hdrext:ssrc-audio-level", 10),
                Triple("video", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time", 4),
                Triple("video", "urn:3gpp:video-orientation", 11)
            ).map { (kind, uri, id) -> HeaderExtension(kind, uri, id, preferredEncrypt = false, direction = "sendrecv") }
        )
    }
}

/** Runs the stand-in: `<port> [seed.json]`; standard input takes `record on|off [room]`. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: return println("usage: MediaServerStub <port> [seed.json]")
    val seed = args.getOrNull(1)?.let { BaseApiService.json.decodeFromString(ServerSeed.serializer(), File(it).readText()) } ?: ServerSeed()
    val server = MediaServerStub(port, seed)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    generateSequence(::readLine).forEach { line ->
        val words = line.trim().split(Regex("\\s+"))
        if (words.size in 2..3 && words[0] == "record" && words[1] in listOf("on", "off")) {
            words.getOrNull(2)?.let { listOf(it) }.orEmpty().ifEmpty { server.roomNames() }
                .forEach { server.setRecording(it, words[1] == "on") }
        } else if (line.isNotBlank()) {
            println("commands: record on|off [room]")
        }
    }
    Thread.currentThread().join()
}
