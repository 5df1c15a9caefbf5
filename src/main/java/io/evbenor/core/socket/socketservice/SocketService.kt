/*
 * Runs the media socket, a second socket.io connection to the same server. Every message travels
 * under the single event name media, as an event id, an optional string id and bytes. Listeners
 * subscribe per event id and are dispatched from that one handler. send emits without waiting,
 * while requestResponse suspends until the ack's bytes arrive.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.socket.openSocket
import io.socket.client.Ack
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume

interface SocketServiceEventListener {
    /**
     * eventId and payload are null when the message lacks them or when they are of another type.
     */
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?)
}

object SocketServiceUtils {
    /** The media socket's events, by the id that travels with each "media" message. */
    enum class MediaEvent(val id: Int) {
        JOIN_ROOM(1),
        SELF_JOIN_COMPLETE(2),
        CREATE_WEBRTC_TRANSPORT(3),
        PRODUCER_CREATE(4),
        PRODUCER_TOGGLE(5),
        PRODUCER_CLOSE(6),
        CONSUMER_CREATE(7),
        CONSUMER_TOGGLE(8),
        CONSUMER_CLOSE(9),
        GLOBAL_PIN_PEER(10),
        PEER_JOINED_BROADCAST(20),
        PEER_LEAVE_BROADCAST(21),
        PEER_PRODUCER_CREATE_BROADCAST(22),
        PEER_PRODUCER_TOGGLE_BROADCAST(23),
        PEER_PRODUCER_CLOSE_BROADCAST(24),
        SELECTED_PEER(25),
        SELECTED_PEER_DIFF(26),
        GLOBAL_PEER_PIN_BROADCAST(27),
        RECORDING_STARTED_BROADCAST(28),
        RECORDING_STOPPED_BROADCAST(29)
    }
}

/** The media socket: protobuf payloads in socket.io "media" messages of (event id, bytes). */
class SocketService(meetingInfo: DyteMeetingInfo) {
    private val socket = openSocket(meetingInfo)
    /**
     * Each event id holds a copy-on-write list, so dispatch can iterate while subscribe adds to
     * it.
     */
    private val listeners = ConcurrentHashMap<Int, CopyOnWriteArrayList<SocketServiceEventListener>>()

    init {
        socket.on("media") { args ->
            val event = (args[0] as Number).toInt()
            // Messages for an id with no subscribers are dropped.
            listeners[event]?.forEach {
                it.onEvent(event, args.getOrNull(1) as? String, args.getOrNull(2) as? ByteArray)
            }
        }
    }

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun send(event: Int, payload: ByteArray) {
        socket.emit("media", event, payload)
    }

    /** Sends the request and resumes with the bytes of the server's ack, or null. */
    suspend fun requestResponse(event: Int, payload: ByteArray): ByteArray? =
        suspendCancellableCoroutine { continuation ->
            socket.emit("media", arrayOf(event, payload), Ack { args ->
                continuation.resume(args.firstOrNull() as? ByteArray)
            })
        }

    fun subscribe(event: Int, listener: SocketServiceEventListener) {
        // A listener added twice is called twice for each message.
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
    }
}
