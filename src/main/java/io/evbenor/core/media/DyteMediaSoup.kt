/*
 * Connects the meeting's signalling models to a mediasoup-style device, so the local camera and
 * microphone are published and remote media is received, with each transport, producer and
 * consumer registered with the CallStats client. The calls come in this order: init wires the
 * controllers and may create local tracks, loadRouterRtpCapabilities builds and loads the device,
 * and the two transport-creation calls build the receive and send transports. The send transport
 * path then starts producing. Inbound consumer events create, resume and close Consumer objects,
 * which are tracked in a list and in a map from consumer id to participant. Transport observer
 * events are turned into outbound payload models and passed to the mediasoup controller. Consumer
 * creation, resumption and transport events run on a single-thread scope, and consumer work also
 * holds a mutex.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerRtpParameters
import io.evbenor.core.socket.events.payloadmodel.inbound.Encodings
import io.evbenor.core.socket.events.payloadmodel.inbound.Rtcp
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.CodecRtcpFeedback
import io.evbenor.core.socket.events.payloadmodel.outbound.DtlsParameters
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.media.DtlsFingerprint
import io.evbenor.media.DtlsRole
import io.evbenor.media.EmitData
import io.evbenor.media.IceCandidateType
import io.evbenor.media.Producer
import io.evbenor.media.Protocol
import io.evbenor.media.TcpType
import io.evbenor.media.Transport
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtcpFeedback
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderDirection
import io.evbenor.media.utils.RtpHeaderExtension
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getReadyState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class DyteMediaSoup(private val callStatsClient: CallStats) : IDyteMediaSoupUtils {

    /**
     * These three are assigned in init, so calling any other method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils
    private lateinit var logger: ILoggerController

    /**
     * Assigned by createWebRtcTransportProd and createWebRtcTransportRecv, closed and reset to
     * null by leaveCall.
     */
    private var sendTransport: Transport? = null
    private var receiveTransport: Transport? = null
    /**
     * Set by onCameraStreamKilled and read only by unmuteSelfVideo. No code in this class sets it
     * back to false, so from then on every unmute fetches a new camera track.
     */
    private var onCameraStreamKilled = false

    private val jsonParser = BaseApiService.json
    /**
     * Keyed by consumer id and written together with the consumers list in _handleNewConsumer.
     * handleCloseConsumer and _resumeConsumer use requireNotNull on the lookup, so an id that is
     * in the list but not in this map throws.
     */
    private val consumersToParticipants = ConcurrentHashMap<String, DyteJoinedMeetingParticipant>()
    /**
     * Copy-on-write lets leaveCall and the receive-transport close handler iterate while consumers
     * are added or removed from other threads.
     */
    private val consumers = CopyOnWriteArrayList<Consumer>()
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    /**
     * Replaced by a new Device on every loadRouterRtpCapabilities call. The transport creation and
     * produce checks need that call to have run first.
     */
    private lateinit var mediaSoupDevice: Device
    private var localVideoTrack: VideoStreamTrack? = null
    private var localAudioTrack: AudioStreamTrack? = null

    /**
     * _handleNewConsumer suspends, so the single thread alone could interleave a resume with a
     * half-finished create. The mutex keeps each create or resume whole.
     */
    private val consumerMutex = Mutex()
    // Consumer handling and transport events run one at a time on this single thread
    private val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteMediaSoup"))

    /**
     * Only if permission is granted and the preset allows publishing are the local tracks created
     * now, and only then are the self participant's enabled flags set. enableCamImpl later refuses
     * to produce unless _videoEnabled is true, so a camera that is missed here stays unpublished.
     */
    override fun init(controllerContainer: IControllerContainer) {
        logger = controllerContainer.loggerController
        this.mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        mediaUtils.logger = logger
        mediaUtils.platform = controllerContainer.platformUtilsProvider.platformUtils.getOsName()
        // startCallStats reads controllerContainer, so this assignment has to stay before that
        // call.
        this.controllerContainer = controllerContainer
        startCallStats()
        if (controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)
            && controllerContainer.presetController.canPublishVideo()
        ) {
            localVideoTrack = this.mediaUtils.getVideoTrack()
            controllerContainer.selfController.self._videoTrack = localVideoTrack
            controllerContainer.selfController.self._videoEnabled = true
        }
        if (controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)
            && controllerContainer.presetController.canPublishAudio()
        ) {
            localAudioTrack = this.mediaUtils.createAudioTrack()
            controllerContainer.selfController.self._audioEnabled = true
        }
    }

    /**
     * Authenticates the stats client with this peer's id and then starts its periodic ping stats.
     */
    private fun startCallStats() {
        callStatsClient.authenticate(AuthPayload(controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(7000)
    }

    /**
     * Builds local RTP capabilities from the router's model and loads them into a new device. Each
     * `!!` throws NullPointerException when the router omits that field, for example a codec
     * without clockRate. A null codecs or headerExtensions list just gives an empty list.
     */
    override suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel) {

        mediaSoupDevice = Device(MediasoupLogger(controllerContainer.loggerController))
        logger.traceLog("DyteMediaSoup | Mediasoup Device created")
        val localCodecs = arrayListOf<LocalRtpCodecParameters>()
        val localHeaderExtensions = arrayListOf<RtpHeaderExtension>()
        routerRtpCapabilities.codecs?.forEach { codec ->
            val localRtcpFeedback = arrayListOf<RtcpFeedback>()
            codec.rtcpFeedback?.forEach { fb ->
                localRtcpFeedback.add(
                    RtcpFeedback(
                        fb.type!!,
                        fb.parameter!!
                    )
                )
            }
            // The router's codec parameters are not carried over: each local codec gets an empty
            // parameters map.
            localCodecs.add(
                LocalRtpCodecParameters(
                    RTCRtpMediaType.fromString(codec.kind!!),
                    codec.mimeType!!,
                    codec.preferredPayloadType,
                    codec.clockRate!!,
                    codec.channels,
                    parameters = mutableMapOf(),
                    rtcpFeedback = localRtcpFeedback
                )
            )
        }
        routerRtpCapabilities.headerExtensions?.forEach { headerExtension ->
            localHeaderExtensions.add(
                RtpHeaderExtension(
                    RTCRtpMediaType.fromString(headerExtension.kind!!),
                    headerExtension.uri,
                    headerExtension.preferredId,
                    headerExtension.preferredEncrypt,
                    RtpHeaderDirection.fromString(headerExtension.direction!!)
                )
            )
        }
        val newRtp = RtpCapabilities(
            codecs = localCodecs,
            headerExtensions = localHeaderExtensions
        )
        // Rename the video-orientation extension so the device does not negotiate it
        localHeaderExtensions.forEachIndexed { index, rtpHeaderExtension ->
            if (rtpHeaderExtension.uri == "urn:3gpp:video-orientation") {
                localHeaderExtensions[index].uri = "do not respect !urn:3gpp:video-orientation!"
            }
        }
        mediaSoupDevice.load(newRtp)
        logger.traceLog("DyteMediaSoup | Mediasoup Device loaded with RTP capabilities")
    }

    /**
     * Turns the server's transport description into the library's ICE, candidate and DTLS types,
     * creates the receive transport, and registers it with CallStats. It then starts listening to
     * the transport's events. A missing id, ICE parameters or DTLS role throws before any
     * transport is created.
     */
    override suspend fun createWebRtcTransportRecv(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {

        val id = requireNotNull(model.id)
        val iceServersList = arrayListOf<IceServer>()
        // Servers whose username is null or blank are dropped, so a server listed with username ""
        // never reaches the transport. A kept server with a null credential throws
        // NullPointerException.
        iceServers
            .filter { it.username.isNullOrBlank().not() }
            .forEach { iceServer ->
                iceServersList.add(
                    IceServer(
                        listOf(iceServer.url),
                        iceServer.username!!,
                        iceServer.credential!!
                    )
                )
            }

        val localIceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters!!.password!!,
            model.iceParameters!!.iceLite!!
        )

        // The transport string depends only on whether tcpType is present. A candidate with
        // tcpType "passive" gets "tcp", and one with no tcpType gets "udp".
        val localIceCandidate = arrayListOf<io.evbenor.media.IceCandidate>()
        model.iceCandidates?.forEach { candidate ->
            localIceCandidate.add(
                io.evbenor.media.IceCandidate(
                    0,
                    candidate.foundation,
                    candidate.priority!!,
                    candidate.ip!!,
                    Protocol.fromString(candidate.protocol!!),
                    candidate.port!!,
                    IceCandidateType.fromString(candidate.type!!),
                    candidate.tcpType?.let { TcpType.fromString(it) },
                    if (candidate.tcpType != null) "tcp" else "udp",
                    null,
                    null
                )
            )
        }

        val localFingerprints = arrayListOf<DtlsFingerprint>()
        model.dtlsParameters?.fingerprints?.forEach { fingerprint ->
            localFingerprints.add(
                DtlsFingerprint(
                    fingerprint.algorithm!!,
                    fingerprint.value!!
                )
            )
        }

        // Fingerprints are optional above, but here dtlsParameters and its role are forced
        // non-null. So a model without dtlsParameters throws at this point.
        val localDtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            localFingerprints
        )

        logger.traceLog("DyteMediaSoup | creating Mediasoup Receive Transport")
        receiveTransport = mediaSoupDevice.createRecvTransport(
            id,
            localIceParameters,
            localIceCandidate,
            localDtlsParameters,
            iceServers = iceServersList
        )
        logger.traceLog("DyteMediaSoup | Mediasoup Receive Transport created")
        receiveTransport?.let {
            callStatsClient.registerConsumingTransport(TransportFacade(false, it))
        }

        // Must run after receiveTransport is assigned, because handleReceiveTransport uses
        // requireNotNull on it.
        handleReceiveTransport()
    }

    /**
     * Builds the send transport in the same way as the receive side, registers it with CallStats,
     * attaches its event handler, and then starts publishing.
     */
    override suspend fun createWebRtcTransportProd(
        model: WebRtcCreateTransportModel,
        iceServers: List<IceServerData>
    ) {

        val id = requireNotNull(model.id)
        val iceServersList = arrayListOf<IceServer>()
        iceServers
            .filter { it.username.isNullOrBlank().not() }
            .forEach { iceServer ->
                iceServersList.add(
                    IceServer(
                        listOf(iceServer.url),
                        iceServer.username!!,
                        iceServer.credential!!
                    )
                )
            }

        val localIceParameters = io.evbenor.media.IceParameters(
            model.iceParameters!!.usernameFragment!!,
            model.iceParameters!!.password!!,
            model.iceParameters!!.iceLite!!
        )

        val localIceCandidate = arrayListOf<io.evbenor.media.IceCandidate>()
        model.iceCandidates?.forEach { candidate ->
            localIceCandidate.add(
                io.evbenor.media.IceCandidate(
                    0,
                    candidate.foundation,
                    candidate.priority!!,
                    candidate.ip!!,
                    Protocol.fromString(candidate.protocol!!),
                    candidate.port!!,
                    IceCandidateType.fromString(candidate.type!!),
                    candidate.tcpType?.let { TcpType.fromString(it) },
                    if (candidate.tcpType != null) "tcp" else "udp",
                    null,
                    null
                )
            )
        }

        val localFingerprints = arrayListOf<DtlsFingerprint>()
        model.dtlsParameters?.fingerprints?.forEach { fingerprint ->
            localFingerprints.add(
                DtlsFingerprint(
                    fingerprint.algorithm!!,
                    fingerprint.value!!
                )
            )
        }

        val localDtlsParameters = io.evbenor.media.DtlsParameters(
            DtlsRole.fromString(model.dtlsParameters!!.role!!),
            localFingerprints
        )

        logger.traceLog("DyteMediaSoup | creating Mediasoup Send Transport")
        sendTransport = mediaSoupDevice.createSendTransport(
            id,
            localIceParameters,
            localIceCandidate,
            localDtlsParameters,
            iceServers = iceServersList
        )
        logger.traceLog("DyteMediaSoup | Mediasoup Send Transport created")
        sendTransport?.let {
            callStatsClient.registerProducingTransport(TransportFacade(false, it))
        }

        // This is called before produceMedia, which creates producers on this transport. The
        // collector launched here answers the transport's produce events with returnProduce.
        handleProduceTransport()
        produceMedia()
    }

    /**
     * Video and audio are decided on their own: each needs the preset to allow it and the meta
     * controller's flag to be set. The early return skips only the audio part.
     */
    override suspend fun produceMedia() {
        val videoEnableByDeveloper = controllerContainer.metaController.isVideoEnabled
        if (controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper) {
            logger.traceLog("DyteMediaSoup | publishing video")
            connectCameraTransport()
        }

        val audioEnableByDeveloper = controllerContainer.metaController.isAudioEnabled
        if (!controllerContainer.presetController.canPublishAudio() || !audioEnableByDeveloper) {
            return
        }
        logger.traceLog("DyteMediaSoup | publishing audio")
        connectAudioTransport("")
    }

    /**
     * Returns at once and queues the work on serialScope. onDone runs only after the consumer has
     * been created and registered, so it is never called for an unknown participant or for input
     * that fails a null check.
     */
    override fun handleNewConsumer(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        serialScope.launch {
            consumerMutex.withLock {
                _handleNewConsumer(webSocketConsumerModel, onDone)
            }
        }
    }

    /**
     * Finds the sender among the joined participants by peerId. If the sender is not there, it
     * returns silently and creates no consumer.
     */
    suspend fun _handleNewConsumer(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        controllerContainer.loggerController.traceLog("createConsumer::initializing_consumer")
        val participant =
            controllerContainer.participantController.meetingRoomParticipants.joined.find { it.id == webSocketConsumerModel.peerId }
                ?: return

        val id = requireNotNull(webSocketConsumerModel.id)
        val producerId = requireNotNull(webSocketConsumerModel.producerId)
        val kind = requireNotNull(webSocketConsumerModel.kind)
        val rtpParameters = webSocketConsumerModel.rtpParameters!!

        // Only the ssrc of each incoming encoding is copied, and a null ssrc throws.
        val encodings = arrayListOf<CommonRtpEncodingParameters>()
        rtpParameters.encodings?.forEach { encoding ->
            val encodingParameters = CommonRtpEncodingParameters()
            encodingParameters.ssrc = encoding.ssrc!!
            encodings.add(encodingParameters)
        }

        val localRtpParameters = LocalRtpParameters(
            mid = rtpParameters.mid!!,
            codecs = rtpParameters.codecs!!
                .map { codec ->
                    LocalRtpCodecParameters(
                        kind = if (codec.mimeType!!.contains("video")) {
                            RTCRtpMediaType.RTCRtpMediaTypeVideo
                        } else {
                            RTCRtpMediaType.RTCRtpMediaTypeAudio
                        },
                        mimeType = codec.mimeType!!,
                        clockRate = codec.clockRate,
                        preferredPayloadType = codec.preferredPayloadType,
                        rtcpFeedback = codec.rtcpFeedback!!.map {
                            RtcpFeedback(
                                type = it.type,
                                parameter = it.parameter
                            )
                        }.toMutableList(),
                        numChannels = codec.channels,
                        parameters = codec.parameters!!.let {
                            mutableMapOf(
                                "apt" to JsonPrimitive(it.apt),
                                "profileId" to JsonPrimitive(it.profileId),
                                "profileLevelId" to JsonPrimitive(it.profileLevelId),
                                "packetizationMode" to JsonPrimitive(it.packetizationMode),
                                "levelAsymmetryAllowed" to JsonPrimitive(it.levelAsymmetryAllowed)
                            )
                        },
                        payloadType = codec.payloadType
                    )
                }.toMutableList(),
            headerExtension = rtpParameters.headerExtensions!!
                .map { headerExtension ->
                    RtpHeaderExtensionParameters(
                        uri = headerExtension.uri,
                        id = headerExtension.id,
                        encrypted = headerExtension.encrypt
                    )
                }.toMutableList(),
            encodings = encodings,
            rtcp = rtpParameters.rtcp!!.let {
                LocalRtcpParameters(
                    mux = it.mux,
                    cname = it.cname!!,
                    reducedSize = it.reducedSize!!
                )
            }
        )

        logger.traceLog("createConsumer::Creating consumer with ID - $id | kind $kind")
        // receiveTransport!! throws if the receive transport has not been created. The appData
        // built below holds peerId and screenShare, which handleCloseConsumer and _resumeConsumer
        // read back.
        val consumer = receiveTransport!!.consume(
            id = id,
            producerId = producerId,
            peerId = webSocketConsumerModel.peerId!!,
            kind = RTCRtpMediaType.fromString(kind),
            rtpParameters = localRtpParameters,
            appData = (webSocketConsumerModel.appData!!.let {
                mapOf(
                    "peerId" to it.peerId,
                    "screenShare" to it.screenShare!!
                )
            })
        )
        // The list and the map are always updated together under the same id, and
        // handleCloseConsumer removes from both.
        consumers.add(consumer)
        consumersToParticipants[id] = participant
        controllerContainer.loggerController.traceLog("createConsumer::initialized_consumer")
        callStatsClient.registerConsumer(ConsumerFacade(false, consumer))
        onDone()
    }

    /**
     * Runs on the caller's thread, not on serialScope. A null id, or an id with no tracked
     * consumer, only logs and returns. When a screen-share consumer is closed, its track is
     * cleared and the participant controller is told before the consumer is closed and forgotten.
     */
    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val consumerId = webSocketConsumerModel.id ?: return
        logger.traceLog("DyteMediaSoup | Closing consumer $consumerId")
        val consumer = consumers.firstOrNull { it.id == consumerId }
        if (consumer == null) {
            logger.traceError("DyteMediaSoup | Consumer $consumerId not found")
            return
        }
        // The cast `as String` throws when appData has no peerId. A missing or non-Boolean
        // screenShare counts as false.
        val appData = consumer
            .appData.let {
            ConsumerAppData(
                screenShare = (it["screenShare"] as? Boolean) ?: false,
                peerId = it["peerId"] as String
            )
        }

        if (appData.screenShare == true) {
            val joinedParticipant = requireNotNull(consumersToParticipants[consumerId])
            val screenShareParticipant =
                controllerContainer.participantController.meetingRoomParticipants.screenshares.firstOrNull { it.id == joinedParticipant.id }
            screenShareParticipant?.let {
                it._screenShareTrack = null
                controllerContainer.participantController.onPeerScreenSharedEnded(it)
            }
        }
        consumer.close()
        consumers.remove(consumer)
        consumersToParticipants.remove(consumerId)
        logger.traceLog("DyteMediaSoup | Consumer $consumerId closed successfully")
    }

    override fun handleResumeConsumer(id: String) {
        TODO("Not yet implemented")
    }

    /**
     * Queued behind any pending consumer creation on the same thread and mutex, so a resume sent
     * right after a new consumer finds that consumer in the list.
     */
    override fun resumeConsumer(id: String) {
        serialScope.launch {
            consumerMutex.withLock {
                _resumeConsumer(id)
            }
        }
    }

    /**
     * Publishes a video consumer's track to the meeting model: a screen share goes to
     * onPeerScreenShareStarted as a screen-share participant, and camera video is set on the
     * participant together with an OnPeerVideoUpdate event. Audio consumers cause no update here.
     * An unknown id only logs an error, but a known id with no participant mapping throws.
     */
    fun _resumeConsumer(id: String) {
        val consumer = consumers.firstOrNull { it.id == id }
        if (consumer == null) {
            controllerContainer.loggerController.traceError("DyetMediaSoup | Consumer $id not found")
            return
        }
        val participant = requireNotNull(consumersToParticipants[id])
        if (consumer.track !is AudioStreamTrack) {
            if (consumer.appData["screenShare"] as? Boolean == true) {
                controllerContainer.participantController.onPeerScreenShareStarted(
                    DyteScreenShareMeetingParticipant.get(
                        participant
                    ), consumer.track as VideoStreamTrack
                )
            } else {
                participant._videoTrack = consumer.track as VideoStreamTrack
                participant._videoEnabled = (consumer.track as VideoStreamTrack).enabled
                controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(participant))
            }
        }
    }

    override fun handlePauseConsumer(id: String) {
        TODO("Not yet implemented")
    }

    /**
     * Only records the flag. The camera track is replaced the next time unmuteSelfVideo runs.
     */
    override fun onCameraStreamKilled() {
        onCameraStreamKilled = true
    }

    /**
     * Checks the preset and the camera permission first. enableCamImpl then repeats its own device
     * and state checks.
     */
    override suspend fun connectCameraTransport() {
        if (controllerContainer.presetController.canPublishVideo() && controllerContainer.permissionController.isPermissionGranted(
                PermissionType.CAMERA
            )
        ) {
            enableCamImpl()
        } else {
            controllerContainer.loggerController.traceError("DyteMediaSoup | Cannot publish video")
        }
    }

    override suspend fun connectAudioTransport(id: String) {
        if (controllerContainer.presetController.canPublishAudio() && controllerContainer.permissionController.isPermissionGranted(
                PermissionType.MICROPHONE
            )
        ) {
            enableMicImpl()
        } else {
            controllerContainer.loggerController.traceError("DyteMediaSoup | Cannot publish audio")
        }
    }

    /**
     * The checks run in order and stop at the first failure: an existing producer, an unloaded
     * device, a device that cannot produce video, self video disabled. Any exception is caught and
     * printed, including UninitializedPropertyAccessException when loadRouterRtpCapabilities has
     * not yet created mediaSoupDevice.
     */
    private suspend fun enableCamImpl() {
        try {
            if (cameraProducer != null) {
                logger.traceError("DyteMediaSoup | Camera producer already exists")
                return
            }
            if (!mediaSoupDevice.loaded) {
                logger.traceError("DyteMediaSoup | Device not loaded")
                return
            }
            if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeVideo)) {
                logger.traceError("DyteMediaSoup | Device cannot produce video")
                return
            }
            if (!controllerContainer.selfController.self._videoEnabled) {
                logger.traceError("DyteMediaSoup | Not creating camera producer as video is disabled")
                return
            }
            // Reuses the track made in init when there is one. Otherwise it creates and enables a
            // new track.
            if (localVideoTrack == null) {
                localVideoTrack = mediaUtils.getVideoTrack()
                localVideoTrack?.enabled = true
            }
            logger.traceLog("DyteMediaSoup | Creating camera producer")
            createCameraProducer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same guard order as enableCamImpl but with no self-enabled check. If anything throws, the
     * local audio track is disabled so the app does not keep a live microphone track that has no
     * producer.
     */
    private suspend fun enableMicImpl() {
        try {
            if (micProducer != null) {
                logger.traceLog("DyteMediaSoup | Mic producer already exists")
                return
            }
            if (!mediaSoupDevice.loaded) {
                logger.traceLog("DyteMediaSoup | Device not loaded")
                return
            }
            if (!mediaSoupDevice.canProduce(RTCRtpMediaType.RTCRtpMediaTypeAudio)) {
                logger.traceLog("DyteMediaSoup | Device cannot produce audio")
                return
            }
            if (localAudioTrack == null) {
                localAudioTrack = mediaUtils.createAudioTrack()
                localAudioTrack?.enabled = true
            }
            logger.traceLog("DyteMediaSoup | Creating mic producer")
            createMicProducer()
        } catch (e: Exception) {
            e.printStackTrace()
            localAudioTrack?.enabled = false
        }
    }

    /**
     * Needs both the send transport and a local audio track, and the preset must allow audio. It
     * creates the producer once; later calls, such as each unmute, log and return.
     * mediaUtils.audioStream!! throws when the platform has no audio stream.
     */
    private suspend fun createMicProducer() {
        if (sendTransport != null && localAudioTrack != null) {
            if (!controllerContainer.presetController.canPublishAudio()) {
                logger.traceError("DyteMediaSoup | Cannot publish audio")
                return
            }
        } else {
            logger.traceError("DyteMediaSoup | Send transport or local audio track is null")
            return
        }
        if (micProducer == null) {
            micProducer = sendTransport!!.produce(
                track = localAudioTrack!!,
                stream = mediaUtils.audioStream!!,
                appData = mapOf("peerId" to controllerContainer.metaController.peerId),
                source = ""
            )
        } else {
            logger.traceLog("DyteMediaSoup | Mic producer already exists")
            return
        }

        logger.traceLog("DyteMediaSoup | Mic producer created successfully")
        // Registered with CallStats only on the call that created the producer, because an
        // existing producer returns earlier.
        micProducer?.let {
            callStatsClient.registerProducer(ProducerFacade(false, it))
        }
    }

    /**
     * A producer that exists but is closed, as after muteSelfVideo, does not block this: it is
     * replaced by a new one. An ended track is swapped for a new one before producing, and the
     * self participant is given the track actually used.
     */
    private suspend fun createCameraProducer() {
        if (cameraProducer?.closed == false) {
            logger.traceError("DyteMediaSoup | Camera producer already exists and is open")
            return
        }

        if (sendTransport != null && localVideoTrack != null) {
            if (!controllerContainer.presetController.canPublishVideo()) {
                logger.traceError("DyteMediaSoup | Cannot publish video")
                return
            }
        } else {
            logger.traceError("DyteMediaSoup | Send transport or local video track is null")
            return
        }
        if (localVideoTrack?.getReadyState() is MediaStreamTrackState.Ended) {
            localVideoTrack = mediaUtils.getVideoTrack()
        }
        controllerContainer.selfController.self._videoTrack = localVideoTrack
        // Picks the device's first codec whose lowercased mime type is "video/vp8", so "video/VP8"
        // matches. `first` throws NoSuchElementException when there are codecs but none is VP8. If
        // the capabilities or the codec list are null, the codec passed is null.
        val parameters =
            mediaSoupDevice.rtpCapabilities()?.codecs?.first { it.mimeType.lowercase() == "video/vp8" }
        cameraProducer = sendTransport!!.produce(
            track = localVideoTrack!!,
            stream = mediaUtils.videoStream!!,
            codec = parameters,
            appData = mapOf("peerId" to controllerContainer.metaController.peerId),
            source = ""
        )
        logger.traceLog("DyteMediaSoup | Camera producer created successfully")
        cameraProducer?.let {
            callStatsClient.registerProducer(ProducerFacade(false, it))
        }
    }

    /**
     * Only disables the track; the mic producer stays open. Both mute and unmute always return
     * true.
     */
    override suspend fun muteSelfAudio(): Boolean {
        logger.traceLog("DyteMediaSoup | Muting self audio")
        callStatsClient.sendAudioToggleEvent(false)
        localAudioTrack?.enabled = false
        return true
    }

    /**
     * createMicProducer runs first and does nothing once a producer exists, so the first unmute
     * after a failed start can still publish audio.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        logger.traceLog("DyteMediaSoup | Unmuting self audio")
        createMicProducer()
        callStatsClient.sendAudioToggleEvent(true)
        localAudioTrack?.enabled = true
        return true
    }

    /**
     * Unlike audio, muting video closes the camera producer, tells the mediasoup controller about
     * the closed producer id, and drops the local track. The closed producer stays in
     * cameraProducer, and createCameraProducer replaces it because it is closed.
     */
    override suspend fun muteSelfVideo(): Boolean {
        logger.traceLog("DyteMediaSoup | Muting self video")
        callStatsClient.sendVideoToggleEvent(false)
        // The run branch covers the case with no camera producer: it clears the track and returns
        // without calling onProducerClose.
        cameraProducer?.close() ?: run {
            localVideoTrack = null
            return true
        }
        controllerContainer.mediaSoupController.videoProduceId?.let {
            controllerContainer.mediaSoupController.onProducerClose(
                it
            )
        }
        localVideoTrack = null
        return true
    }

    /**
     * A new track is fetched when the camera stream was reported killed, when there is no track,
     * or when the track has ended. The self participant's track is set only after
     * createCameraProducer, so it points at whichever track is current then.
     */
    override suspend fun unmuteSelfVideo(): Boolean {
        logger.traceLog("DyteMediaSoup | Unmuting self video")
        callStatsClient.sendVideoToggleEvent(true)
        val currentTrack = localVideoTrack
        if (onCameraStreamKilled || currentTrack == null || currentTrack.getReadyState() is MediaStreamTrackState.Ended) {
            localVideoTrack = mediaUtils.getVideoTrack()
        }
        localVideoTrack?.enabled = true
        createCameraProducer()
        controllerContainer.selfController.self._videoTrack = localVideoTrack
        return true
    }

    override suspend fun leaveCall() {
        logger.traceLog("DyteMediaSoup | Disposing media to leave call")
        try {
            // Consumer cleanup is only queued on serialScope, so it may run after the transports
            // below have been closed and set to null.
            serialScope.launch {
                // The copy-on-write list iterates a snapshot, so removing inside the loop is safe.
                consumers.forEach { consumer ->
                    if (!consumer.closed) {
                        consumersToParticipants.remove(consumer.id)
                        consumer.close()
                        consumers.remove(consumer)
                    }
                }
                logger.traceLog("DyteMediaSoup | Consumers closed")
            }
            // Resetting every transport, producer and track field lets a later round of transport
            // creation start from nothing.
            mediaUtils.dispose()
            receiveTransport?.close()
            sendTransport?.close()
            receiveTransport = null
            sendTransport = null
            cameraProducer = null
            micProducer = null
            localAudioTrack = null
            localVideoTrack = null
            callStatsClient.stopPingStats()
            callStatsClient.sendDisconnectEvent()
            logger.traceLog("DyteMediaSoup | Transports closed")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The audio track is returned as Any?, and either part is null after leaveCall or before a
     * track exists.
     */
    override fun getSelfTrack(): Pair<Any?, VideoStreamTrack?> {
        return Pair(localAudioTrack, localVideoTrack)
    }

    /**
     * Switching is skipped when there is no local video track or it is disabled.
     */
    override fun switchCamera() {
        if (localVideoTrack?.enabled == true) {
            mediaUtils.switchCamera()
        }
    }

    /**
     * Collects the receive transport's observer on serialScope. "connect" converts the library's
     * DTLS parameters into the outbound model, serialises them with the default kotlinx Json, and
     * hands them with the transport id to the mediasoup controller. A state change is passed on as
     * a string. "close" registers a CallStats close listener for each tracked consumer. Events
     * with other names are ignored.
     */
    private fun handleReceiveTransport() {
        requireNotNull(receiveTransport).observer.onEach {
            when (it.name) {
                "connect" -> {
                    logger.traceLog("recvTransport::transport_status::connect")
                    // data!! and the cast throw when the event lacks dtlsParameters of the
                    // library's type. The exception is raised inside the collector coroutine.
                    val mediasoupDtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val localFingerprints =
                        mediasoupDtlsParameters.fingerprints.map { fingerprint ->
                            io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint(
                                fingerprint.algorithm,
                                fingerprint.value
                            )
                        }
                    val localDtlsParameters = DtlsParameters(
                        localFingerprints,
                        role = DtlsRole.value(
                            mediasoupDtlsParameters.role
                        )
                    )
                    controllerContainer.mediaSoupController.onReceiveTransportConnected(
                        id = requireNotNull(receiveTransport).id,
                        dtlsParameters = Json.encodeToString(localDtlsParameters)
                    )
                }

                "connectionstatechanged" -> {
                    logger.traceLog("recvTransport::transport_status_changed::${it.data?.get("state")}")
                    // The state is passed on with toString, so a missing state reaches the
                    // connection controller as the text "null".
                    controllerContainer.connectionController.onReceiveTransportStateChanged(
                        it.data?.get("state")
                            .toString()
                    )
                }

                "close" -> {
                    logger.traceLog("DyteMediaSoup | Receive transport onClose")
                    consumers.forEach { consumer ->
                        callStatsClient.registerConsumerListenerOnTransportClose(
                            ConsumerFacade(
                                false,
                                consumer
                            )
                        )
                    }
                }
            }
        }.launchIn(serialScope)
    }

    /**
     * Collects the send transport's observer on serialScope. "produce" rebuilds the producer's RTP
     * parameters as the outbound model and gets a producer id from mediaSoupController.onProduce.
     * It then returns that id to the transport through externalObserver under the name
     * "returnProduce". connect, state change and close are handled as on the receive side, with
     * producers in place of consumers.
     */
    private fun handleProduceTransport() {
        requireNotNull(sendTransport).observer.onEach {
            when (it.name) {
                "connect" -> {
                    logger.traceLog("sendTransport::ice_state_connected")
                    val mediasoupDtlsParameters = it.data!!["dtlsParameters"] as io.evbenor.media.DtlsParameters
                    val localFingerprints =
                        mediasoupDtlsParameters.fingerprints.map { fingerprint ->
                            io.evbenor.core.socket.events.payloadmodel.outbound.Fingerprint(
                                fingerprint.algorithm,
                                fingerprint.value
                            )
                        }
                    val localDtlsParameters = DtlsParameters(
                        localFingerprints,
                        role = DtlsRole.value(
                            mediasoupDtlsParameters.role
                        )
                    )
                    controllerContainer.mediaSoupController.onSendTransportConnected(
                        id = requireNotNull(sendTransport).id,
                        dtlsParameters = Json.encodeToString(localDtlsParameters)
                    )
                }

                "produce" -> {
                    logger.traceLog("DyteMediaSoup | Send transport onProduce")
                    val mediasoupRtpParameters = it.data?.get("rtpParameters") as LocalRtpParameters
                    val localCodecs = arrayListOf<Codec>()
                    val localHeaderExtensions = arrayListOf<HeaderExtension>()
                    val localEncodings = arrayListOf<Encodings>()
                    val localRtcp = Rtcp(
                        cname = mediasoupRtpParameters.rtcp?.cname,
                        reducedSize = mediasoupRtpParameters.rtcp?.reducedSize,
                        mux = mediasoupRtpParameters.rtcp?.mux
                    )
                    mediasoupRtpParameters.codecs.forEach { codecParameters ->
                        localCodecs.add(
                            Codec(
                                kind = RTCRtpMediaType.value(codecParameters.kind),
                                mimeType = codecParameters.mimeType,
                                payloadType = codecParameters.payloadType,
                                clockRate = codecParameters.clockRate,
                                channels = if (RTCRtpMediaType.value(codecParameters.kind) == "audio") 2 else codecParameters.numChannels,
                                rtcpFeedback = codecParameters.rtcpFeedback.map { fb ->
                                    CodecRtcpFeedback(
                                        type = fb.type,
                                        parameter = fb.parameter
                                    )
                                },
                                parameters = CodecParameters(
                                    startBitrate = codecParameters.parameters["x-google-start-bitrate"] as Int?,
                                    apt = codecParameters.parameters["apt"] as Int?,
                                    profileId = codecParameters.parameters["profileId"] as Int?,
                                    packetizationMode = codecParameters.parameters["packetization-mode"] as Int?,
                                    levelAsymmetryAllowed = codecParameters.parameters["level-asymmetry-allowed"] as Int?,
                                    profileLevelId = codecParameters.parameters["profile-level-id"] as String?
                                ),
                                preferredPayloadType = codecParameters.preferredPayloadType
                            )
                        )
                    }
                    mediasoupRtpParameters.headerExtension.forEach { headerExtension ->
                        localHeaderExtensions.add(
                            HeaderExtension(
                                uri = headerExtension.uri,
                                id = headerExtension.id,
                                encrypt = headerExtension.encrypted
                            )
                        )
                    }
                    mediasoupRtpParameters.encodings?.forEach { encoding ->
                        localEncodings.add(
                            Encodings(
                                ssrc = encoding.ssrc
                            )
                        )
                    }
                    val produceRtpParameters = ConsumerRtpParameters(
                        codecs = localCodecs,
                        headerExtensions = localHeaderExtensions,
                        encodings = localEncodings,
                        rtcp = localRtcp,
                        mid = mediasoupRtpParameters.mid
                    )
                    val produceRtpParamsString = Json.encodeToString(produceRtpParameters)
                    // The cast throws when appData is missing. A missing peerId is serialised as
                    // the text "null" because of toString.
                    val producerAppData = (it.data?.get("appData") as Map<String, Any>)
                    val appDataString = Json.encodeToString(
                        ConsumerAppData(
                            peerId = producerAppData["peerId"].toString()
                        )
                    )
                    val producerId = controllerContainer.mediaSoupController.onProduce(
                        id = requireNotNull(sendTransport).id,
                        kind = it.data?.get("kind").toString().lowercase(),
                        rtpParameters = produceRtpParamsString,
                        appData = appDataString
                    )
                    requireNotNull(sendTransport).externalObserver.emit(
                        EmitData(
                            name = "returnProduce",
                            data = mapOf("producerId" to producerId)
                        )
                    )
                }

                "connectionstatechanged" -> {
                    logger.traceLog("sendTransport::transport_status_changed::${it.data?.get("state")}")
                    controllerContainer.connectionController.onSendTransportStateChanged(
                        it.data?.get("state")
                            .toString()
                    )
                }

                "close" -> {
                    // Only producers still held in the fields get a close listener; after
                    // leaveCall both fields are null.
                    logger.traceLog("DyteMediaSoup | Send transport onClose")
                    micProducer?.let { producer ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            ProducerFacade(
                                false,
                                producer
                            )
                        )
                    }
                    cameraProducer?.let { producer ->
                        callStatsClient.registerProducerListenerOnTransportClose(
                            ProducerFacade(
                                false,
                                producer
                            )
                        )
                    }
                }

                else -> {}
            }
        }.launchIn(serialScope)
    }

    /**
     * Forgets all consumers without closing them. Consumers created after reconnecting refill the
     * list and map, and a later close or resume for an old id only logs that it was not found.
     */
    override fun handlePreReconnection() {
        consumers.clear()
        consumersToParticipants.clear()
    }
}
