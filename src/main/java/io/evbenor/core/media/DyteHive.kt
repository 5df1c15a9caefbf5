/*
 * Hive media client: for each transport, producer and consumer it asks the edge over the media
 * socket, decodes the binary answer and creates the matching local object. init() must run before
 * any method that reaches the container, and setupTransports() must run before producing or
 * consuming, since both need the transports. A video consumer's track goes to the matching
 * participant in ParticipantController's model, with an OnPeerVideoUpdate event, or to the
 * screen-share list, and is taken back when the consumer closes. Each step also puts a short text
 * line on observerFlow.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import media.ProducerKind
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerCreateRequest
import media.edge.ConsumerCreateResponse
import media.edge.ConsumerToggleRequest
import media.edge.ProducerCloseRequest
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import media.edge.TransportCreateRequest
import media.edge.TransportCreateResponse
import java.util.concurrent.ConcurrentHashMap

/** The Hive media client: transports, producers and consumers over the media socket's requests. */
class DyteHive(private val socketService: SocketService) : IDyteHive {
    private lateinit var controllerContainer: IControllerContainer
    /**
     * Runs the transport state watchers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal var sendTransport: HiveTransport? = null
    internal var receiveTransport: HiveTransport? = null
    private var micProducer: HiveProducer? = null
    private var cameraProducer: HiveProducer? = null

    override val consumers = ConcurrentHashMap<String, HiveConsumer>()
    override val producerIdToConsumerIdMap: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * With no replay, lines emitted while nobody collects are lost, and tryEmit drops a line
     * instead of waiting when a collector is more than 256 lines behind.
     */
    private val _observerFlow = MutableSharedFlow<String>(extraBufferCapacity = 256)
    override val observerFlow: SharedFlow<String> = _observerFlow

    private fun event(description: String) {
        _observerFlow.tryEmit(description)
    }

    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
    }

    override suspend fun setupTransports() {
        // The ICE servers are fetched once and shared by both transports; the send transport is
        // created before the receive one.
        val iceServers = controllerContainer.apiClient.getICEServers().iceServers
        createWebRtcTransportProd(null, iceServers)
        createWebRtcTransportRecv(null, iceServers)
    }

    override suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?) {
        sendTransport = createTransport(RtpTransceiverDirection.SendOnly, iceServers)
    }

    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?) {
        receiveTransport = createTransport(RtpTransceiverDirection.RecvOnly, iceServers)
    }

    /** Asks the edge for a transport and watches its state; a failed one is handed for reconnect. */
    private suspend fun createTransport(direction: RtpTransceiverDirection, iceServers: List<IceServerData>?): HiveTransport {
        // The consuming flag tells the edge the direction, and it is true only for the receive
        // transport.
        val consuming = direction == RtpTransceiverDirection.RecvOnly
        val response = socketService.requestResponse(
            MediaEvent.CREATE_WEBRTC_TRANSPORT.id,
            TransportCreateRequest(consuming = consuming).encode()
        )
        // A null answer throws IllegalArgumentException; each ICE entry becomes a one-URL server,
        // with a missing username or credential sent as empty.
        val transport = HiveTransport(
            TransportCreateResponse.ADAPTER.decode(requireNotNull(response)).transport_id,
            direction,
            iceServers.orEmpty().map { IceServer(listOf(it.url), it.username.orEmpty(), it.credential.orEmpty()) }
        )
        event("transport created ${transport.id} $direction")
        // Watches the state until "closed", which takeWhile stops on without logging it; each
        // "failed" asks the room controller to reconnect that transport, and the interface's
        // default body ignores that request.
        transport.connectionState.takeWhile { it != "closed" }.onEach { state ->
            event("transport ${transport.id} $state")
            if (state == "failed") controllerContainer.roomNodeController.reconnectTransport(transport)
        }.launchIn(scope)
        return transport
    }

    override fun stopAllTransports() {
        sendTransport?.close()
        receiveTransport?.close()
        sendTransport = null
        receiveTransport = null
        micProducer = null
        cameraProducer = null
        // The maps are cleared directly rather than through forget, so no participant's track is
        // reset and no OnPeerVideoUpdate fires.
        consumers.clear()
        producerIdToConsumerIdMap.clear()
    }

    override suspend fun leaveCall() {
        stopAllTransports()
        event("left call")
    }

    private suspend fun produce(track: MediaStreamTrack, kind: ProducerKind): HiveProducer {
        // A disabled track starts paused on the edge.
        val response = socketService.requestResponse(
            MediaEvent.PRODUCER_CREATE.id,
            ProducerCreateRequest(kind = kind, pause = !track.enabled).encode()
        )
        val producerId = ProducerCreateResponse.ADAPTER.decode(requireNotNull(response)).producer_id
        // Throws IllegalArgumentException when there is no send transport.
        return requireNotNull(sendTransport).produce(track, producerId).also { event("producer created ${it.id} $kind") }
    }

    override suspend fun shareMic(track: AudioStreamTrack) {
        micProducer = produce(track, ProducerKind.AUDIO)
    }

    override suspend fun shareCam(track: VideoStreamTrack) {
        cameraProducer = produce(track, ProducerKind.VIDEO)
    }

    override suspend fun pauseMic() {
        // Without a mic producer, nothing is paused or sent.
        val producer = micProducer ?: return
        producer.pause()
        socketService.send(MediaEvent.PRODUCER_TOGGLE.id, ProducerToggleRequest(producer.id, pause = true).encode())
        event("producer paused ${producer.id}")
    }

    override suspend fun resetVideoProducers(videoTrack: VideoStreamTrack?, screenShareTrack: VideoStreamTrack?) {
        // The old camera producer is closed locally and at the edge before a new one is made; a
        // null videoTrack leaves no camera producer.
        cameraProducer?.let {
            it.close()
            socketService.send(MediaEvent.PRODUCER_CLOSE.id, ProducerCloseRequest(it.id).encode())
            event("producer closed ${it.id}")
        }
        cameraProducer = videoTrack?.let { produce(it, ProducerKind.VIDEO) }
    }

    /**
     * The camera track is null when the producer's track is not video.
     */
    override fun getSelfTrack(): Pair<MediaStreamTrack?, VideoStreamTrack?> =
        Pair(micProducer?.track, cameraProducer?.track as? VideoStreamTrack)

    override suspend fun handleNewConsumer(options: HiveConsumerOptions) =
        createConsumers(ConsumerCreateRequest(options.peerId, listOf(options.producerId)))

    override suspend fun consumePeer(peerId: String) = createConsumers(ConsumerCreateRequest(peerId, emptyList()))

    /** Asks the edge for consumers and consumes each new one on the receive transport. */
    private suspend fun createConsumers(request: ConsumerCreateRequest) {
        val response = socketService.requestResponse(MediaEvent.CONSUMER_CREATE.id, request.encode())
        // Consumer ids already held are skipped, so a repeated answer does not consume the same
        // consumer twice.
        ConsumerCreateResponse.ADAPTER.decode(requireNotNull(response)).consumers.forEach { state ->
            if (consumers.containsKey(state.consumer_id)) return@forEach
            // Throws IllegalArgumentException when there is no receive transport.
            val consumer = requireNotNull(receiveTransport).consume(
                HiveConsumerOptions(
                    state.consumer_id,
                    kind = if (state.kind == ProducerKind.AUDIO) MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video,
                    peerId = state.peer_id,
                    producerId = state.producer_id,
                    paused = state.pause,
                    appData = mutableMapOf("screenShare" to state.screen_share)
                )
            )
            consumers[consumer.id] = consumer
            producerIdToConsumerIdMap[consumer.producerId] = consumer.id
            event("consumer created ${consumer.id} for ${consumer.producerId}")
            // A paused consumer gets its track handed over only when handleResumeConsumer resumes
            // it.
            if (!consumer.paused) handOver(consumer)
        }
    }

    /** Gives a playing video consumer's track to its participant; audio needs no update. */
    private fun handOver(consumer: HiveConsumer) {
        if (consumer.kind != MediaStreamTrackKind.Video) return
        val participantController = controllerContainer.participantController
        // A consumer whose peer is not joined keeps its track, and nothing is handed over.
        val participant = participantController.meetingRoomParticipants.joined.find { it.id == consumer.peerId } ?: return
        val track = consumer.track as VideoStreamTrack
        // appData values are Any?, so only a true Boolean counts as a screen share.
        if (consumer.appData["screenShare"] == true) {
            participantController.onPeerScreenShareStarted(DyteScreenShareMeetingParticipant.get(participant), track)
        } else {
            participant._videoTrack = track
            participant._videoEnabled = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(participant))
        }
    }

    override suspend fun handleResumeConsumer(consumerId: String) {
        val consumer = consumers[consumerId] ?: return
        // An unknown id sends nothing; a known one is unpaused at the edge, resumed locally and
        // then handed over.
        socketService.send(MediaEvent.CONSUMER_TOGGLE.id, ConsumerToggleRequest(consumerId, pause = false).encode())
        consumer.resume()
        event("consumer resumed $consumerId")
        handOver(consumer)
    }

    override suspend fun closeConsumer(consumerId: String) = closeConsumers(listOf(consumerId))

    override suspend fun closeConsumers(consumerIds: List<String>) {
        // Sends one close message for all ids, then drops each one locally; forget skips ids that
        // are not held.
        socketService.send(MediaEvent.CONSUMER_CLOSE.id, ConsumerCloseRequest(consumerIds).encode())
        consumerIds.forEach { forget(it) }
    }

    override suspend fun cleanupConsumers(peerId: String?) {
        // A null peerId drops every consumer; this is local only, with no message to the edge.
        consumers.values.filter { peerId == null || it.peerId == peerId }.forEach { forget(it.id) }
    }

    /** Closes a consumer and drops it; a camera track is taken from its participant. */
    private fun forget(consumerId: String) {
        val consumer = consumers.remove(consumerId) ?: return
        consumer.close()
        // Removes the mapping only if it still names this consumer, so a newer consumer of the
        // same producer keeps its entry.
        producerIdToConsumerIdMap.remove(consumer.producerId, consumerId)
        event("consumer closed $consumerId")
        if (consumer.kind != MediaStreamTrackKind.Video || consumer.appData["screenShare"] == true) return
        // The identity check leaves alone a participant whose track already came from another
        // consumer.
        val participant = controllerContainer.participantController.meetingRoomParticipants.joined
            .find { it.id == consumer.peerId && it._videoTrack === consumer.track } ?: return
        participant._videoTrack = null
        participant._videoEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(participant))
    }
}
