/*
 * Runs a media room session over a socket connection. joinRoom sends the join request and sets up
 * transports, then completeJoinRoom waits for the join-complete reply, loads participants and room
 * state, starts the local mic and camera, and turns every producer already in the room into a
 * consumer. The socket listeners registered at construction handle peer, producer, selection,
 * pinning and recording broadcasts, but each one drops its event until the join flow sets
 * roomJoined. peerProducers lists every remote producer seen, and activatedProducingPeerIds lists
 * the peers currently consumed. activatePeer, deactivatePeer, consumePeer, closeConsumers and
 * reconnectTransport keep both in step with hiveUtils' consumer maps, and consumerMutex serializes
 * consumer creation.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.media.IDyteHive
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import media.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.GlobalPeerPinningRequest
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteRequest
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.RecordingStartedBroadcastResponse
import media.edge.RecordingStoppedBroadcastResponse
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse

/**
 * Subscribes to all its socket events and starts collecting hive events in its constructor, so
 * listeners exist before joinRoom runs. If joinRoomEventPublisher is null, the publish step in the
 * join flow is skipped.
 */
internal class HiveController(
    controllerContainer: IControllerContainer,
    private val socketService: SocketService,
    private val joinRoomEventPublisher: JoinRoomEventPublisher? = null
) : BaseController(controllerContainer), IRoomNodeController {

    /**
     * Same object as controllerContainer.loggerController, which some methods below call directly;
     * the two are interchangeable.
     */
    internal val logger: ILoggerController = controllerContainer.loggerController

    private var iceServers: List<IceServerData>? = null
    /**
     * An unchecked cast made at construction: if sfuUtils is not of this type, creating the
     * controller throws ClassCastException.
     */
    internal val hiveUtils: IDyteHive = controllerContainer.sfuUtils as IDyteHive

    // api props
    private val maxPreferredStreams = 6
    /**
     * Peers that consumePeer has already consumed; consumePeer skips them unless forced.
     * closeConsumers and deactivatePeer remove entries, and a rebuilt receive transport clears the
     * whole set.
     */
    private var activatedProducingPeerIds = mutableSetOf<String>()

    /**
     * Every socket listener below returns at once while this is false. It becomes true partway
     * through completeJoinRoom, and leaveRoom sets it back to false.
     */
    private var roomJoined = false
    /**
     * Metadata for each remote producer seen, added by createConsumer even when no consumer is
     * made. activatePeer and deactivatePeer search it by peer id, toggle broadcasts update its
     * paused flags, and close broadcasts replace it with a filtered copy.
     */
    private var peerProducers: MutableList<PeerProducerMeta> = mutableListOf()

    /**
     * Read once when the controller is built; broadcasts about this id are treated as echoes of
     * our own actions and ignored.
     */
    private val peerId = controllerContainer.selfController.self.id

    /**
     * Serializes hiveUtils.handleNewConsumer and the locked consumePeer calls in activatePeer so
     * consumers are created one at a time. A coroutine Mutex is not reentrant, so code already
     * holding it must not lock it again.
     */
    private val consumerMutex = Mutex()

    /**
     * One dedicated thread runs every coroutine launched here. The SupervisorJob keeps a failing
     * consumer-creation coroutine from cancelling its siblings or the hive event collector.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("HiveController"))

    init {
        // Launched, not awaited: collection of hive events runs for the life of the scope while
        // construction goes on to register the socket listeners.
        coroutineScope.launch {
            handleHiveInternalEvents()
        }
        handleSocketEvents()
    }

    /**
     * Setup happens in the init block above, so this interface hook has nothing to do.
     */
    override fun init() {
    }

    /**
     * True from the start of joinRoom until completeJoinRoom reaches its success path;
     * reconnectTransport does nothing while it is set, so a join in progress is not disturbed by
     * transport rebuilding.
     */
    private var roomJoiningInProgress = false
    override suspend fun joinRoom() {
        // Closes transports left from an earlier session before a new join builds fresh ones.
        hiveUtils.stopAllTransports()
        roomJoiningInProgress = true
        controllerContainer.loggerController.traceLog("join room started")
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        try {
            val joinRoomRequest = PeerJoinRequest(
                controllerContainer.selfController.self.name,
                false,
                ""
            )
            // send does not wait for a reply; the room data comes from the SELF_JOIN_COMPLETE
            // request-response in completeJoinRoom.
            socketService.send(SocketServiceUtils.MediaEvent.JOIN_ROOM.id,PeerJoinRequest.ADAPTER.encode(joinRoomRequest))
            // Transports are ready before completeJoinRoom, which shares the mic and camera and
            // creates consumers that need them.
            hiveUtils.setupTransports()
            completeJoinRoom()
        } catch (e: Error) {
            logger.traceLog("HiveDebug: Error on sending join room request: $e")
        }
    }

    /**
     * Runs the second half of the join. It fetches the room snapshot, hands the participants to
     * participantController, sets roomJoined, publishes local media, announces the join, then
     * consumes the producers already present. Any Exception thrown along the way ends in
     * OnMeetingRoomJoinFailed instead of reaching joinRoom.
     */
    private suspend fun completeJoinRoom() {
        try {
            val joinRoomCompleteRqst = PeerJoinCompleteRequest()
            // Waits for the server's reply. A null reply makes msg!! throw NullPointerException,
            // which the catch at the end reports as a failed join.
            val msg = socketService.requestResponse(SocketServiceUtils.MediaEvent.SELF_JOIN_COMPLETE.id,PeerJoinCompleteRequest.ADAPTER.encode(joinRoomCompleteRqst))
            val peerJoinResponse: PeerJoinCompleteResponse = PeerJoinCompleteResponse.ADAPTER.decode(msg!!)
            // Create new participants from the join response
            val participants: List<WebSocketMeetingPeerUser> = peerJoinResponse.participants.map {
                WebSocketMeetingPeerUser(
                    peerId = it.peer_id,
                    userId = it.user_id,
                    userName = it.display_name,
                    audioMuted = false,
                    flags = MeetingPeerFlags(hiddenParticipant = false),
                    videoEnabled = false,
                    metadata = MeetingPeerMetadata("", "")
                )
            }
            val roomState = peerJoinResponse.room_state

            // If the room is already recording when we join, recordingController is told the same
            // way as for a recording-started broadcast.
            if (roomState?.is_recording == true) {
                controllerContainer.recordingController.onRecordingPeerJoined()
            }
            val requestData = WebSocketRoomStateModel(
                data = RoomState(peers =  participants,roomUUID =roomState?.room_uuid, roomName =  roomState?.room_name, displayTitle = roomState?.display_title)
            )

            // The participant list is handed over before roomJoined is set, so peer broadcasts
            // handled later find these participants in meetingRoomParticipants.joined.
            controllerContainer.participantController.handleRoomState(requestData)
            joinRoomEventPublisher?.publish()
            logger.traceLog("HiveDebug: Setting up transports")
            logger.traceLog("HiveDebug: Transports are setup")
            // From here the socket listeners stop dropping events; any broadcast that arrived
            // before this point was discarded.
            roomJoiningInProgress = false
            roomJoined = true
            val canPublishAudio = controllerContainer.presetController.canPublishAudio()
            val audioEnable = controllerContainer.metaController.isAudioEnabled

            // The mic is shared only when the preset permits publishing audio and the meeting's
            // audio is enabled.
            if (canPublishAudio && audioEnable) {

                logger.traceLog("DyteMobileCLient | connectAudioProducerTransport is calling HP")
                val localTrack =
                    controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
                hiveUtils.shareMic(localTrack)
            }
            // Self audio state decides whether the mic producer stays live: if enabled, the flag
            // is re-set and OnSelfAudioUpdate fires; otherwise the mic is paused right after being
            // shared.
            if (controllerContainer.selfController.self._audioEnabled) {
                controllerContainer.selfController.self._audioEnabled =
                    true
                controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
            } else {
                hiveUtils.pauseMic()
            }
            val canPublishVideo = controllerContainer.presetController.canPublishVideo()
            val videoEnable = controllerContainer.metaController.isVideoEnabled
            // Unlike audio, the camera also needs self._videoEnabled to be true, so a user who
            // joined with video off publishes no camera track.
            if (canPublishVideo && videoEnable && controllerContainer.selfController.self._videoEnabled) {

                logger.traceLog("DyteMobileCLient | connectCameraProducerTransport is calling HP")
                val videoTrack =
                    controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
                hiveUtils.shareCam(videoTrack)

            }
            // getSelfTrack returns a pair; only its second element, the video track, is stored on
            // self.
            val selfTracks = hiveUtils.getSelfTrack()
            controllerContainer.selfController.self._videoTrack = selfTracks.second
            // Seeds the selected-peer lists from the join response; SELECTED_PEER broadcasts later
            // replace them.
            controllerContainer.participantController.onSelectedPeers(
                WebSocketSelectedPeersModel(
                    audioPeers = peerJoinResponse.selected_peers?.audio_peers,
                    compulsoryPeers = peerJoinResponse.selected_peers?.compulsory_peers
                )
            )
            controllerContainer.selfController.onEnteredInRoom()
            // Livestream data is loaded only for LIVESTREAM meetings, before OnMeetingRoomJoined
            // fires.
            if (controllerContainer.metaController.getMeetingType() == DyteMeetingType.LIVESTREAM) {
                controllerContainer.liveStreamController.loadData()
            }
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoined(
                    controllerContainer.selfController.self
                )
            )

            // Every producer of every participant in the response becomes a PeerProducerMeta.
            // ProducerKind.AUDIO maps to "audio" and any other kind to "video"; createConsumer
            // then decides whether to consume it now or only record it.
            peerJoinResponse.participants.forEach { participant ->
                participant.producer_states.forEach { producerState ->
                    val peerProducerMeta = PeerProducerMeta(
                        producerState.producer_id,
                        if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        producerState.pause,
                        producerState.screen_share,
                        participant.peer_id
                    )
                    createConsumer(peerProducerMeta)
                }
            }
            // Runs after all producers are recorded in peerProducers, so grid peers activated by
            // this refresh can find their producers.
            controllerContainer.participantController.refreshGridParticipantsHive()

            // Permission warnings are sent after OnMeetingRoomJoined, so listeners see the join
            // before learning which device permissions are missing.
            if (!controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)) {
                controllerContainer.loggerController.traceLog(
                    message = "joined without camera permission"
                )
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission)
            }

            if (!controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
                controllerContainer.loggerController.traceLog(
                    message = "joined without microphone permission"
                )
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutMicPermission)
            }


            // Polls and chat history load last, after media and participants are in place.
            controllerContainer.pollsController.loadPolls()
            controllerContainer.chatController.loadChatMessages()
            logger.traceLog("HiveDebug: join room flow completed")
        } catch (e: Exception) {
            e.printStackTrace()
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoinFailed(
                    e
                )
            )
        }
    }

    /**
     * Always records producerMeta in peerProducers. Audio and screen-share producers are consumed
     * at once. A camera video producer is consumed only if its peer is already in
     * currentActiveGridParticipantsHive; otherwise it stays recorded for activatePeer. Example: a
     * peer outside the grid with an audio and a camera producer gets only an audio consumer now.
     * Consumer creation is launched on the controller scope, so this returns before the consumer
     * exists.
     */
    private fun createConsumer(producerMeta: PeerProducerMeta) {
        this.peerProducers.add(producerMeta)
        // The kind strings come from the ProducerKind mapping at the call sites; only "audio" is
        // tested, and anything else counts as video.
        if (producerMeta.kind == "audio" || producerMeta.screenShare) {
            logger.traceLog("HiveDebug: handling new consumer")
            coroutineScope.launch {
                consumerMutex.withLock {
                    // The track kind is rebuilt from the string kind, and the screenShare flag
                    // travels in appData so consumer handling can tell screen video from camera
                    // video.
                    val hiveConsumerOptions = HiveConsumerOptions(
                        null,
                        kind = if (producerMeta.kind == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video,
                        peerId = producerMeta.peerId,
                        producerId = producerMeta.producerId,
                        paused = producerMeta.paused,
                        appData = mutableMapOf("screenShare" to producerMeta.screenShare)

                    )
                    hiveUtils.handleNewConsumer(
                        hiveConsumerOptions
                    )
                }
            }
        } else if (controllerContainer.participantController.currentActiveGridParticipantsHive.contains(
                producerMeta.peerId
            )
        ) {
            // Camera video for a peer currently in the active grid; the options built below are
            // the same as in the branch above.
            logger.traceLog("HiveDebug: handling new consumer")
            coroutineScope.launch {
                consumerMutex.withLock {
                    val hiveConsumerOptions = HiveConsumerOptions(
                        null,
                        kind = if (producerMeta.kind == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video,
                        peerId = producerMeta.peerId,
                        producerId = producerMeta.producerId,
                        paused = producerMeta.paused,
                        appData = mutableMapOf("screenShare" to producerMeta.screenShare)

                    )
                    hiveUtils.handleNewConsumer(
                        hiveConsumerOptions
                    )
                }

            }
        }
    }

    /**
     * Registers one listener per media event id. Every listener drops its event until roomJoined
     * is true, decodes the payload with the matching ADAPTER and forwards the result to
     * participantController, recordingController or hiveUtils. Listeners run on whatever thread
     * socketService uses to call them, not on the controller scope.
     */
    private fun handleSocketEvents() {

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_JOINED_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    logger.traceLog("HiveDebug: Peer Joined Broadcast")
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val peerJoinedBroadcast: PeerJoinBroadcastResponse =
                            PeerJoinBroadcastResponse.ADAPTER.decode(payload!!)
                        val peer = peerJoinedBroadcast.participant
                        logger.traceLog("HiveController: Got peer joined with Id: ${peer?.peer_id}")
                        // Our own join echoed back by the server is ignored, since self is already
                        // in the room.
                        if (this@HiveController.peerId == peer?.peer_id) return
                        // New peers start with default flags and empty metadata; their media state
                        // arrives through producer create and toggle broadcasts.
                        val dyteParticipant = WebSocketMeetingPeerUser(
                            peerId = peer?.peer_id,
                            userId = peer?.user_id,
                            userName = peer?.display_name,
                            audioMuted = false,
                            flags = MeetingPeerFlags(),
                            metadata = MeetingPeerMetadata("", "")
                        )
                        controllerContainer.participantController.onPeerJoined(dyteParticipant)
                        // The grid refresh runs on serialScope, so the callback returns without
                        // waiting for it.
                        serialScope.launch {
                            controllerContainer.participantController.refreshGridParticipantsHive()
                        }

                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in peer joined broadcast")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_CREATE_BROADCAST.id,

            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val producerCreate: PeerProducerCreateBroadcastResponse =
                            PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                        // Producers we created ourselves are echoed back and ignored.
                        if (producerCreate.participant_id == peerId) return
                        logger.traceLog("HiveController: Producer created broadcast: ${producerCreate.participant_id}Producer id: ${producerCreate.producer_state?.producer_id}")
                        // The lookup is only for logging: when the peer is unknown the producer is
                        // still recorded and may still be consumed below.
                        val peer =
                            controllerContainer.participantController.meetingRoomParticipants.joined.find {
                                it.id == producerCreate.participant_id
                            }
                        if (peer == null) {
                            logger.traceLog("Peer not found for producer ${producerCreate.producer_state?.producer_id} ")
                        }
                        // producer_state!! throws if the broadcast carries no producer state.
                        val peerProducerMeta = PeerProducerMeta(
                            producerCreate.producer_state!!.producer_id,
                            if (producerCreate.producer_state.kind  ==  ProducerKind.AUDIO) "audio" else "video",
                            producerCreate.producer_state!!.pause,
                            producerCreate.producer_state!!.screen_share,
                            producerCreate.participant_id
                        )
                        logger.traceLog("HiveDebug: Producer meta ${peerProducerMeta.kind}")
                        createConsumer(peerProducerMeta)
                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in peer producer create broadcast")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_TOGGLE_BROADCAST.id,

            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val producerToggle = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                        if (producerToggle.participant_id == peerId) return
                        // The track kind is needed to match this producer's consumers in
                        // hiveUtils.consumers.
                        val kind = if (producerToggle.producer_state?.kind == ProducerKind.AUDIO ){
                            MediaStreamTrackKind.Audio }
                        else MediaStreamTrackKind.Video
                        logger.traceLog("HiveController: Producer toggle broadcast: ${producerToggle.participant_id} producer id: ${producerToggle.producer_state?.producer_id}")
                        val peer =
                            controllerContainer.participantController.meetingRoomParticipants.joined.find {
                                it.id == producerToggle.participant_id
                            } ?: return
                        // Only audio toggles change the peer's mute state; video toggles affect
                        // only the stored paused flag and the consumer state below.
                        if (producerToggle.producer_state!!.kind  ==  ProducerKind.AUDIO) {
                            if (producerToggle.producer_state!!.pause) {
                                controllerContainer.participantController.onPeerAudioMuted(
                                    WebSocketPeerMuteModel(
                                        peer.id
                                    )
                                )
                            } else {
                                controllerContainer.participantController.onPeerAudioUnmuted(
                                    WebSocketPeerMuteModel(
                                        peer.id
                                    )
                                )
                            }
                        }
                        // Keeps the stored paused flag current so activatePeer resumes a consumer
                        // only when its producer is live.
                        peerProducers.find { it.producerId == producerToggle.producer_state!!.producer_id }?.paused =
                            producerToggle.producer_state!!.pause
                        // Consumers are matched by both producer id and track kind.
                        val consumerForThisProducer = hiveUtils.consumers.filter {
                            it.value.producerId == producerToggle.producer_state!!.producer_id && it.value.kind == kind
                        }
                        consumerForThisProducer.forEach { (_, consumer) ->
                            if (consumer.paused != producerToggle.producer_state!!.pause) {
                                logger.traceLog("HiveController: Consumer state is mismatched for $")
                                //We can check for remote tracks and check each tracks state and take a decision based on that
                                CoroutineScope(Dispatchers.Default).launch {
                                    // Bring the consumer in line with the producer state
                                    if (producerToggle.producer_state!!.pause) {
                                        consumer.pause()
                                    } else {
                                        hiveUtils.handleResumeConsumer(consumer.id)
                                    }
                                }
                            }
                        }
                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in producer toggle broadcast handler")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.SELECTED_PEER.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        // A full replacement of the selected audio and compulsory peer lists,
                        // forwarded unchanged.
                        val peerListResponse =
                            SelectedPeersResponse.ADAPTER.decode(payload!!)
                        logger.traceLog("HiveController: Selected peers: ${peerListResponse.audio_peers} ${peerListResponse.compulsory_peers}")
                        controllerContainer.participantController.onSelectedPeers(
                            WebSocketSelectedPeersModel(
                                peerListResponse.audio_peers,
                                peerListResponse.compulsory_peers
                            )
                        )

                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in selected peer $e")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.SELECTED_PEER_DIFF.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val peerListResponse = SelectedPeersDiffResponse.ADAPTER.decode(payload!!)
                        // Each diff entry is reduced to its peer id and priority before being
                        // forwarded.
                        val peerWithPriority = peerListResponse.entries.map {
                            PeerWithPriority(
                                it.peer_id,
                                it.priority
                            )
                        }
                        controllerContainer.participantController.onSelectedPeersDiff(peerWithPriority)

                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in selected peer diff $e")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_LEAVE_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val peerLeftResponse = PeerLeaveBroadcastResponse.ADAPTER.decode(payload!!)
                        if (peerLeftResponse.participant_id == peerId) return
                        logger.traceLog("HiveController: Peer left broadcast: ${peerLeftResponse.participant_id}")
                        // runBlocking holds the socket callback thread until the peer's consumers
                        // are cleaned up, so they are gone before participantController removes
                        // the peer.
                        runBlocking {
                            hiveUtils.cleanupConsumers(peerLeftResponse.participant_id)
                        }
                        controllerContainer.participantController.onPeerLeft(
                            WebSocketPeerLeftModel(
                                peerLeftResponse.participant_id
                            )
                        )
                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error in peer left broadcast $e")
                    }

                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.PEER_PRODUCER_CLOSE_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        val peerProducerCloseBroadcastResponse =
                            PeerProducerCloseBroadcastResponse.ADAPTER.decode(payload!!)
                        if (peerProducerCloseBroadcastResponse.participant_id == peerId) {
                            return
                        }
                        logger.traceLog("HiveController: Producer closed broadcast ${peerProducerCloseBroadcastResponse.participant_id}")
                        // Assigns a filtered copy rather than removing in place; code still
                        // holding the old list reference keeps seeing the closed producer.
                        peerProducers =
                            peerProducers.filter { it.producerId != peerProducerCloseBroadcastResponse.producer_state!!.producer_id }
                                .toMutableList()

                        val producerId =
                            peerProducerCloseBroadcastResponse.producer_state!!.producer_id
                        // If no consumer exists for this producer, for example a camera producer
                        // that was never consumed, nothing is closed, but the screen-share cleanup
                        // and map removal below still run.
                        val consumerId = hiveUtils.producerIdToConsumerIdMap[producerId]
                        if (consumerId == null) {
                            logger.traceLog("HiveController: No consumer found for producer: $producerId")
                        }
                        logger.traceLog("HiveController: Closing consumer ${consumerId} for ${producerId}")
                        // Blocks the socket callback thread until the consumer is closed.
                        runBlocking {
                            if (consumerId != null) {
                                hiveUtils.closeConsumer(consumerId)
                            }
                        }
                        // Screen share end is reported only if the sender is still a joined
                        // participant and is listed among the screenshares.
                        if (peerProducerCloseBroadcastResponse.producer_state?.screen_share ?: false) {
                            val peerFound =
                                controllerContainer.participantController.meetingRoomParticipants.joined.find {
                                    it.id == peerProducerCloseBroadcastResponse.participant_id
                                }
                            if (peerFound != null) {
                                val screenShareParticipant =
                                    controllerContainer.participantController.meetingRoomParticipants.screenshares.find {
                                        it.id == peerProducerCloseBroadcastResponse.participant_id
                                    }
                                if (screenShareParticipant != null) {
                                    controllerContainer.participantController.onPeerScreenSharedEnded(
                                        screenShareParticipant
                                    )
                                }
                            }
                        }
                        logger.traceLog("HiveController: Closed consumer $consumerId")
                        // The producer-to-consumer entry is removed last, after the consumer is
                        // closed. Example: producer p1 mapped to consumer c1 closes c1, then the
                        // p1 entry is dropped.
                        hiveUtils.producerIdToConsumerIdMap.remove(producerId)

                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error on Producer close broadcast $e")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.GLOBAL_PEER_PIN_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        // A non-null payload pins the participant it names; a null payload is
                        // handled as unpinning everyone.
                        if (payload != null) {
                            val peerPinningBroadcastResponse =
                                GlobalPeerPinningBroadcastResponse.ADAPTER.decode(payload)
                            logger.traceLog("HiveController: Pinning peerId: ${peerPinningBroadcastResponse.participant_id}")
                            controllerContainer.participantController.onPeerPinned(
                                WebSocketPeerPinnedModel(
                                    peerPinningBroadcastResponse.participant_id
                                )
                            )
                        } else {
                            controllerContainer.participantController.onPeerUnpinned()
                        }
                    } catch (e: Error) {
                        logger.traceLog("HiveController: Error on global peer pin broadcast $e")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.RECORDING_STARTED_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        var peerId: String? = null
                        if (payload != null) {
                            peerId = RecordingStartedBroadcastResponse.ADAPTER.decode(payload).participant_id
                        }
                        // Routed through the same onRecordingPeerJoined call used when joining a
                        // room that is already recording.
                        controllerContainer.recordingController.onRecordingPeerJoined()
                    } catch (e: Error) {
                        logger.traceError("HiveController: Error in recording started broadcast $e")
                    }
                }
            }
        )

        socketService.subscribe(
            SocketServiceUtils.MediaEvent.RECORDING_STOPPED_BROADCAST.id,
            object : SocketServiceEventListener {
                override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                    if (!roomJoined) {
                        return
                    }
                    try {
                        var peerId: String? = null
                        if (payload != null) {
                            peerId = RecordingStoppedBroadcastResponse.ADAPTER.decode(payload).participant_id
                        }
                        // Recording stop is routed to onRecordingPeerLeft.
                        controllerContainer.recordingController.onRecordingPeerLeft()
                    } catch (e: Error) {
                        logger.traceError("HiveController: Error in recording stopped broadcast $e")
                    }
                }
            }
        )
    }

    /**
     * Closes every consumer belonging to the given peers and forgets that they were activated.
     * Example: peers [A] with consumers c1 (A) and c2 (B) closes only c1. The set is cleared
     * before closing, so a later consumePeer for A is not skipped.
     */
    override suspend fun closeConsumers(peers: List<String>) {
        val consumerIds = hiveUtils.consumers.filter { peers.contains(it.value.peerId) }.map {
            it.value.id
        }
        peers.forEach { activatedProducingPeerIds.remove(it) }
        hiveUtils.closeConsumers(consumerIds)
    }

    override suspend fun consumePeer(producingPeerId: String, force: Boolean?) {
        // force is read only when the peer is already active, and must then be non-null; force
        // true consumes the peer again.
        if (activatedProducingPeerIds.contains(producingPeerId) && !force!!) {
            logger.traceLog("HiveController: Not creating consumer for peerId = $producingPeerId")
            return
        }
        try {
            hiveUtils.consumePeer(producingPeerId)
            // The peer is marked active only after hiveUtils.consumePeer returns without throwing.
            activatedProducingPeerIds.add(producingPeerId)
        } catch (e: Error) {
            logger.traceLog("HiveController: consumePeer failed $e")
        }
    }

    override suspend fun pinPeer(peerId: String?) {
        try {
            val globalPeerPinningRequest = GlobalPeerPinningRequest(participant_id = peerId ?: "")
            socketService.send(SocketServiceUtils.MediaEvent.GLOBAL_PIN_PEER.id,GlobalPeerPinningRequest.ADAPTER.encode(globalPeerPinningRequest))
        } catch (e: Error) {
            logger.traceLog("HiveController: Error in pinning peer $e")
        }
    }

    /**
     * Only stops broadcast handling; transports, consumers and the tracked producer and peer sets
     * are left as they are.
     */
    override fun leaveRoom() {
        roomJoined = false
    }

    /**
     * Makes the peer's consumers live. With force, or if any producer has no consumer, the whole
     * peer is consumed under consumerMutex. Otherwise only paused consumers whose producer is live
     * are resumed. Example: audio p1 has consumer c1 (paused, producer live) and video p2 has
     * none, so all() fails at p2 and consumePeer runs; if p2 had a consumer, only c1 would be
     * resumed. A peer with no recorded producers is ignored.
     */
    suspend fun activatePeer(peerId: String, force: Boolean? = false) {
        logger.traceLog("HiveDebug: in activate peer")
        val producers = peerProducers.filter { it.peerId == peerId }
        if (producers.isEmpty()) {
            logger.traceLog("HiveUtils: activatePeer $peerId: Not an active peer")
            return
        }
        if (force == true) {
            consumerMutex.withLock {
                hiveUtils.consumePeer(peerId)
            }
            return
        }
        val consumersToResume = mutableListOf<String>()
        // all() stops at the first producer without a consumer, so consumersToResume can be
        // partial, but it is then unused because that path consumes the whole peer instead.
        val allConsumersAvailable = producers.all { producer ->
            val consumerId = hiveUtils.producerIdToConsumerIdMap[producer.producerId]
            if (consumerId == null) {
                false
            } else {
                val consumer = hiveUtils.consumers[consumerId]
                // A consumer id missing from hiveUtils.consumers still counts as available; it is
                // simply not resumed.
                if (consumer != null && !producer.paused && consumer.paused) {
                    consumersToResume.add(consumerId)
                }
                true
            }
        }

        if (!allConsumersAvailable) {
            consumerMutex.withLock {
                hiveUtils.consumePeer(peerId)
            }
            return
        }
        consumersToResume.forEach { consumerId ->
            hiveUtils.handleResumeConsumer(consumerId)
        }
    }

    /**
     * Closes the peer's camera video consumers and keeps audio and screen share. The condition
     * reads as audio OR (video AND screenShare). A producer with no consumer ends the whole loop
     * with return, so later producers of that peer are left alone.
     */
    suspend fun deactivatePeer(peerId: String) {
        val producers = peerProducers.filter { it.peerId == peerId }
        logger.traceLog("HiveUtils: deactivatePeer $peerId")
        for (producer in producers) {
            if (producer.kind == "audio" || producer.kind == "video" && producer.screenShare) {
                logger.traceLog("HiveUtils: We don't want to pause audio or screenshare")
                continue
            }
            val consumerId = hiveUtils.producerIdToConsumerIdMap[producer.producerId]
            if (consumerId == null ) {
                logger.traceLog("HiveUtils: Consumer not found in deactivate producers ${producer.producerId}")
                return
            }
            hiveUtils.closeConsumer(consumerId)
            activatedProducingPeerIds.remove(peerId)
        }
    }

    override suspend fun reconnectTransport(transport: HiveTransport) {
        // Does nothing while a join is in progress; joinRoom builds its own transports.
        if (roomJoiningInProgress) return
        // ICE servers are fetched before the old transport is closed, so a failed fetch leaves the
        // old transport in place.
        val iceServers = controllerContainer.apiClient.getICEServers().iceServers
        transport.close()
        // Any direction other than SendOnly is rebuilt as the receive transport. All consumers are
        // dropped, the active-peer set is cleared, and the grid is refreshed with true so its
        // peers are consumed again on the new transport.
        if (transport.direction != RtpTransceiverDirection.SendOnly) {
            hiveUtils.cleanupConsumers(null)
            hiveUtils.createWebRtcTransportRecv(null, iceServers)
            activatedProducingPeerIds = mutableSetOf()
            controllerContainer.participantController.refreshGridParticipantsHive(true)
        } else {
            // On the send side a new producer transport is created and the video producers are
            // rebuilt from the current camera track.
            hiveUtils.createWebRtcTransportProd(null, iceServers)
            logger.traceLog("HiveUtils: Transport connected now need to start creating producers")
            val videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
            hiveUtils.resetVideoProducers(videoTrack,null)
        }
    }

    /**
     * Collects until the scope is cancelled and only logs each hive event. Collection suspends
     * between events, so it does not hold the single scope thread.
     */
    private suspend fun handleHiveInternalEvents() {
        hiveUtils.observerFlow.collect { event ->
            logger.traceLog("HiveController: Hive event $event")
        }
    }

    override suspend fun connectToMediaProduction() {
    }
}
