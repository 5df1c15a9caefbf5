/*
 * Runs the room socket. It opens a socket.io connection, turns its lifecycle callbacks into
 * SocketConnectionEvent values for registered listeners, sends requests whose acks return text,
 * and parses those answers into typed DTOs. SocketController owns one socket and an attempt
 * counter shared by its reconnect handlers. Listeners added after connect miss Connecting, which
 * is sent synchronously. SocketMessageResponseParser reads the type field to choose a serializer
 * and keeps the raw JSON payload for requests without one.
 */
package io.evbenor.core.socket

import io.evbenor.core.controllers.SocketConnectionEventListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketLiveStreamModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketProduceModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume

/**
 * The two attempt events carry a 1-based attempt number.
 */
sealed class SocketConnectionEvent {
    object Connecting : SocketConnectionEvent()
    object Connected : SocketConnectionEvent()
    object ConnectionFailed : SocketConnectionEvent()
    object Disconnected : SocketConnectionEvent()
    object Reconnecting : SocketConnectionEvent()
    object Reconnected : SocketConnectionEvent()
    object ReconnectionFailed : SocketConnectionEvent()
    data class ReconnectionAttempt(val attemptNumber: Int) : SocketConnectionEvent()
    data class ReconnectionAttemptFailed(val attemptNumber: Int) : SocketConnectionEvent()
}

/** Opens a socket.io connection to the meeting's server, its room and peer in the query. */
fun openSocket(meetingInfo: DyteMeetingInfo): Socket {
    val options = IO.Options()
    // forceNew gives each opened socket its own connection, so the room socket and the media
    // socket do not share one.
    options.forceNew = true
    // Only websocket: a polling connection whose upgrade stalls loses what is sent meanwhile.
    options.transports = arrayOf(WebSocket.NAME)
    // Room name and peer id are URL-encoded so characters such as & or = cannot break the query.
    options.query = "roomName=${URLEncoder.encode(meetingInfo.roomName, "UTF-8")}&peerId=${URLEncoder.encode(meetingInfo.peerId, "UTF-8")}"
    return IO.socket(meetingInfo.baseUrl, options)
}

/** The room socket: requests answered by acks, server pushes, and connection events. */
class SocketController(meetingInfo: DyteMeetingInfo) {
    private val socket = openSocket(meetingInfo)
    private val listeners = CopyOnWriteArrayList<SocketConnectionEventListener>()
    /**
     * Reconnect attempts in the current cycle; zero means no cycle is running, and that gates the
     * initial-connection events.
     */
    private var attempt = 0

    init {
        // Connected and ConnectionFailed fire only while attempt is zero, so a connect or an error
        // during a reconnect cycle is not reported as a first connection.
        socket.on(Socket.EVENT_CONNECT) { if (attempt == 0) notify(SocketConnectionEvent.Connected) }
        socket.on(Socket.EVENT_CONNECT_ERROR) { if (attempt == 0) notify(SocketConnectionEvent.ConnectionFailed) }
        socket.on(Socket.EVENT_DISCONNECT) { notify(SocketConnectionEvent.Disconnected) }
        socket.on(Socket.EVENT_RECONNECT_ATTEMPT) {
            // Post-increment: the first attempt sees 0, so Reconnecting fires once and is followed
            // by ReconnectionAttempt(1); the next attempt gives only ReconnectionAttempt(2).
            if (attempt++ == 0) notify(SocketConnectionEvent.Reconnecting)
            notify(SocketConnectionEvent.ReconnectionAttempt(attempt))
        }
        socket.on(Socket.EVENT_RECONNECT_ERROR) { notify(SocketConnectionEvent.ReconnectionAttemptFailed(attempt)) }
        socket.on(Socket.EVENT_RECONNECT) {
            // Resetting lets the next lost connection start over with Reconnecting and attempt 1.
            attempt = 0
            notify(SocketConnectionEvent.Reconnected)
        }
        // attempt is left as it was, so Connected and ConnectionFailed stay silent afterwards.
        socket.on(Socket.EVENT_RECONNECT_FAILED) { notify(SocketConnectionEvent.ReconnectionFailed) }
    }

    /**
     * Listeners run on the thread that raised the event, in registration order; a listener that
     * throws stops the ones after it.
     */
    private fun notify(event: SocketConnectionEvent) = listeners.forEach { it.onConnectionEvent(event) }

    fun addConnectionListener(listener: SocketConnectionEventListener) {
        listeners.add(listener)
    }

    fun connect() {
        notify(SocketConnectionEvent.Connecting)
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    /** Emits the request and resumes with the server's ack text, or null when the ack is empty. */
    suspend fun sendMessage(type: OutboundMeetingEventType, payload: JsonElement?): String? =
        suspendCancellableCoroutine { continuation ->
            socket.emit(type.name, arrayOf(payload?.toString() ?: "{}"), Ack { args ->
                continuation.resume(args.firstOrNull()?.toString()?.takeIf { it.isNotEmpty() && it != "null" })
            })
        }

    /** Hands every push of this name, as JSON text, to the handler. */
    fun on(name: String, handler: (String) -> Unit) {
        // Only the first argument is passed on, as text; a push with no arguments reaches the
        // handler as {}.
        socket.on(name) { args -> handler(args.firstOrNull()?.toString() ?: "{}") }
    }
}

/**
 * payload holds a DTO, the raw JsonElement, or null when the answer has no payload key.
 */
class InboundMeetingEvent(val type: OutboundMeetingEventType, val payload: Any?)

/** Reads a room-socket answer `{"type": ..., "payload": {...}}` into the DTO of its type. */
class SocketMessageResponseParser {
    /**
     * Throws when the text is not a JSON object, has no type, or names a type that
     * OutboundMeetingEventType lacks.
     */
    fun parseResponse(text: String): InboundMeetingEvent {
        val json = BaseApiService.json
        val root = json.parseToJsonElement(text).jsonObject
        val type = OutboundMeetingEventType.valueOf(root.getValue("type").jsonPrimitive.content)
        // A JSON null payload still counts as present and goes on to the decoder below.
        val payload = root["payload"] ?: return InboundMeetingEvent(type, null)
        // Eight request types decode to a DTO; CONNECT_WEB_RTC_TRANSPORT, CLOSE_PRODUCER,
        // RESUME_CONSUMER and JOIN_STAGE keep the raw element.
        val model: Any = when (type) {
            OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES -> json.decodeFromJsonElement(RouterCapabilitiesModel.serializer(), payload)
            OutboundMeetingEventType.JOIN_ROOM -> json.decodeFromJsonElement(WebSocketJoinRoomModel.serializer(), payload)
            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT -> json.decodeFromJsonElement(WebRtcCreateTransportModel.serializer(), payload)
            OutboundMeetingEventType.PRODUCE -> json.decodeFromJsonElement(WebSocketProduceModel.serializer(), payload)
            OutboundMeetingEventType.GET_ROOM_STATE -> json.decodeFromJsonElement(WebSocketRoomStateModel.serializer(), payload)
            OutboundMeetingEventType.GET_POLLS -> json.decodeFromJsonElement(WebSocketPollsModel.serializer(), payload)
            OutboundMeetingEventType.GET_CHAT_MESSAGES -> json.decodeFromJsonElement(WebSocketChatMessagesModel.serializer(), payload)
            OutboundMeetingEventType.GET_LIVESTREAM -> json.decodeFromJsonElement(WebSocketLiveStreamModel.serializer(), payload)
            else -> payload
        }
        return InboundMeetingEvent(type, model)
    }
}
