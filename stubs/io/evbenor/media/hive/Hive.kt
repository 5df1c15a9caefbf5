// Stand-in for the maker's media client library, Hive part (io.evbenor.media.hive, not served by any
// registry): keeps transport, producer and consumer state; moves no media.
package io.evbenor.media.hive

import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow

data class HiveConsumerOptions(
    val id: String?,
    val kind: MediaStreamTrackKind,
    val peerId: String,
    val producerId: String,
    val paused: Boolean,
    val appData: MutableMap<String, Any>
)

/**
 * [connectionState] goes "new" -> "connected" (first produce or consume) -> "closed" (close()); a user
 * of the stand-in may set it to "failed" to play a network loss.
 */
class HiveTransport(val id: String, val direction: RtpTransceiverDirection, val iceServers: List<IceServer>) {
    val connectionState: MutableStateFlow<String> = MutableStateFlow("new")
    @Volatile private var closed = false
    private val producers = CopyOnWriteArrayList<HiveProducer>()
    private val consumers = CopyOnWriteArrayList<HiveConsumer>()

    suspend fun produce(track: MediaStreamTrack, id: String = UUID.randomUUID().toString()): HiveProducer {
        check(!closed) { "HiveTransport ${this.id} is closed" }
        check(direction == RtpTransceiverDirection.SendOnly) { "HiveTransport ${this.id} does not send" }
        check(track.getReadyState() !is MediaStreamTrackState.Ended) { "Track ${track.id} has ended" }
        connectionState.compareAndSet("new", "connected")
        return HiveProducer(id, track).also { producers += it }
    }

    suspend fun consume(options: HiveConsumerOptions): HiveConsumer {
        check(!closed) { "HiveTransport $id is closed" }
        check(direction == RtpTransceiverDirection.RecvOnly) { "HiveTransport $id does not receive" }
        connectionState.compareAndSet("new", "connected")
        val consumerId = options.id ?: UUID.randomUUID().toString()
        val track = if (options.kind == MediaStreamTrackKind.Audio) AudioStreamTrack(consumerId) else VideoStreamTrack(consumerId)
        return HiveConsumer(consumerId, options.peerId, options.producerId, options.kind, options.paused, track, options.appData.toMap())
            .also { consumers += it }
    }

    fun close() {
        if (closed) return
        closed = true
        producers.forEach { it.close() }
        consumers.forEach { it.close() }
        connectionState.value = "closed"
    }
}

/** A producer's or consumer's state: pausing disables the track, and nothing changes once closed. */
abstract class HiveMedia(val track: MediaStreamTrack, paused: Boolean) {
    var paused: Boolean = paused
        private set
    var closed: Boolean = false
        protected set

    init {
        track.enabled = !paused
    }

    fun pause() {
        if (closed) return
        paused = true
        track.enabled = false
    }

    fun resume() {
        if (closed) return
        paused = false
        track.enabled = true
    }

    abstract fun close()
}

/** Closing stops sending; the track stays with its owner. */
class HiveProducer(val id: String, track: MediaStreamTrack) : HiveMedia(track, !track.enabled) {
    val kind: MediaStreamTrackKind get() = track.kind

    override fun close() {
        closed = true
    }
}

class HiveConsumer(
    val id: String,
    val peerId: String,
    val producerId: String,
    val kind: MediaStreamTrackKind,
    paused: Boolean,
    track: MediaStreamTrack,
    val appData: Map<String, Any>
) : HiveMedia(track, paused) {
    override fun close() {
        if (closed) return
        closed = true
        track.stop()
    }
}
