/*
 * Joins the media room over the socket connection and keeps that join in step with socket
 * reconnects. On join it asks the server for router RTP capabilities, sends the join request, and
 * creates a receive transport. Unless the user is waitlisted, it then creates a send transport and
 * loads the room state. Server replies are parsed into the lateinit fields, and later steps read
 * them, so the capabilities request must come before the receive transport, which comes before the
 * send transport. Socket connection events are turned into meeting events, and on reconnect a
 * joined room is torn down and joined again, with joinRoom and those handlers running on
 * serialScope's context.
 */
package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Takes its collaborators from the controller container; joinRoomEventPublisher is optional and is
 * only called after a successful media join that was not stopped by the waitlist.
 */
internal class RoomNodeController(
    controllerContainer: IControllerContainer,
    private val callStatsClient: CallStats,
    private val joinRoomEventPublisher: JoinRoomEventPublisher? = null
) :
    BaseController(controllerContainer), IRoomNodeController {

    /**
     * Filled asynchronously by init(); if that fetch fails or has not finished, the join fetches
     * it again before creating transports.
     */
    private lateinit var iceServers: List<IceServerData>
    private lateinit var jsonParser: Json
    /**
     * Set from the capabilities reply in _joinRoom, then read twice: it goes into the join request
     * and is loaded into sfuUtils by connectToMediaConsumption.
     */
    private lateinit var routerCapabilities: RouterCapabilitiesModel
    private lateinit var roomState: WebSocketRoomStateModel
    /**
     * The two transport models are filled from separate CREATE_WEB_RTC_TRANSPORT replies, one for
     * receiving and one for sending media.
     */
    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel
    private lateinit var joinRoom: WebSocketJoinRoomModel

    /**
     * Becomes true only as the last step of a successful media join, and leaveRoom clears it; the
     * Reconnecting and Reconnected handlers check it to decide whether to tear down media and
     * rejoin, so a join that failed, was waitlisted, or took the non-media branch is not repeated
     * on reconnect.
     */
    private var roomJoined = false

    /**
     * Forwards socket connection events to onSocketConnectionEvent; init registers it with the
     * socket controller.
     */
    private val socketConnectionEventListener = object : SocketConnectionEventListener {
        override fun onConnectionEvent(event: SocketConnectionEvent) {
            onSocketConnectionEvent(event)
        }
    }


    /**
     * Must run before joinRoom, because jsonParser is assigned here and every outbound payload is
     * encoded with it; the ICE fetch is launched without waiting, so joinRoom may start before it
     * finishes.
     */
    override fun init() {
        jsonParser = BaseApiService.json
        controllerContainer.socketController.addConnectionListener(socketConnectionEventListener)
        serialScope.launch {
            try {
                // A failure here is only logged; joinRoom() fetches the ICE servers again.
                iceServers = getICEServers()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("error in getting ice servers ${e.message}")
            }

        }
    }

    /**
     * Takes one of two paths depending on shouldJoinMediaRoom. In the media path, any exception
     * becomes an OnMeetingRoomJoinFailed event. The other path has no catch, so its exceptions
     * reach the caller.
     */
    override suspend fun joinRoom() = withContext(serialScope.coroutineContext) {
        controllerContainer.loggerController.traceLog("SelfController.joinRoom")
        if (controllerContainer.selfController.self.shouldJoinMediaRoom()) {
            try {
                _joinRoom()
                connectToMediaConsumption()
                controllerContainer.loggerController.traceLog("join room done!")

                // A null waitlisted counts as not waitlisted. When it is true, the method returns
                // before the send transport, the room state and the joined events, and roomJoined
                // stays false.
                if (joinRoom.waitlisted == true) {
                    controllerContainer.loggerController.traceLog("aww snap, I'm in waiting room!")
                    controllerContainer.selfController.self._waitListStatus =
                        WaitListStatus.WAITING
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.WAITING))
                    return@withContext
                }
                // Created only after the waitlist check, so a waitlisted user never gets a send
                // transport.
                connectToMediaProduction()
                getRoomState()
                joinRoomEventPublisher?.publish()
                controllerContainer.loggerController.traceLog("room state processed")
                controllerContainer.loggerController.traceLog("can produce audio ? ${controllerContainer.presetController.canPublishAudio()} } video ? ${controllerContainer.presetController.canPublishVideo()}")

                // If sfuUtils is not an IDyteMediaSoupUtils, the Pair(null, null) fallback leaves
                // the self video track null.
                val (_, videoStreamTrack) = (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.getSelfTrack()
                    ?: Pair(null, null)

                controllerContainer.selfController.self._videoTrack = videoStreamTrack

                controllerContainer.selfController.onEnteredInRoom()
                if (controllerContainer.metaController.getMeetingType() == DyteMeetingType.LIVESTREAM) {
                    controllerContainer.liveStreamController.loadData()
                }
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self))
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
                controllerContainer.loggerController.traceLog("joined!")

                // Only webinar meetings where webinarController says so move the user onto the
                // stage right after joining.
                if (controllerContainer.metaController.getMeetingType() == DyteMeetingType.WEBINAR && controllerContainer.webinarController.shouldJoinStage()) {
                    controllerContainer.stageController.joinStage()
                }
                // Missing permissions do not stop the join; each missing one only adds its own
                // event after the joined event.
                if (!controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)) {
                    controllerContainer.loggerController.traceLog("joined without camera permission")
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission)
                }
                if (!controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
                    controllerContainer.loggerController.traceLog("joined without microphone permission")
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutMicPermission)
                }
                controllerContainer.pollsController.loadPolls()
                controllerContainer.chatController.loadChatMessages()
                controllerContainer.platformUtilsProvider.mediaUtils.routeAudioFromSpeakerphone()

                // Resets the participant list to its first page now that handleRoomState has
                // filled it.
                controllerContainer.participantController.setPage(0)
                // Set last, so that an exception in any earlier step leaves it false and a later
                // reconnect will not rejoin.
                roomJoined = true

            } catch (exception: Exception) {
                exception.printStackTrace()
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoinFailed(exception)
                )
            }
        } else {
            // Joins without a send transport and without checking the waitlist, and does not set
            // roomJoined.
            _joinRoom()
            connectToMediaConsumption()
            getRoomState()
            controllerContainer.chatController.loadChatMessages()

            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self)
            )
            controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
        }
    }

    /**
     * Only clears the flag; the socket listener stays registered, and events it still receives
     * will not trigger a rejoin.
     */
    override fun leaveRoom() {
        roomJoined = false
    }

    private suspend fun getICEServers(): List<IceServerData> {
        // Throws if the API returns no ICE server list; init() catches and logs it, and joinRoom()
        // fails with it.
        return requireNotNull(controllerContainer.apiClient.getICEServers().iceServers)
    }

    /**
     * Maps each socket state to a meeting event; the two reconnect-attempt cases are only logged.
     */
    private fun onSocketConnectionEvent(event: SocketConnectionEvent) {
        when (event) {
            is SocketConnectionEvent.Connecting -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Connecting to the meeting room")
                controllerContainer.eventController
                    .triggerEvent(DyteEventType.OnConnectingToMeetingRoom)
            }

            is SocketConnectionEvent.Connected -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Connected to the meeting room")
                controllerContainer.eventController
                    .triggerEvent(DyteEventType.OnConnectedToMeetingRoom)
            }

            is SocketConnectionEvent.ConnectionFailed -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Failed to connect to the meeting room")
                controllerContainer.eventController
                    .triggerEvent(DyteEventType.OnMeetingRoomConnectionFailed)
            }

            is SocketConnectionEvent.Disconnected -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Disconnected from the meeting room")
                controllerContainer.eventController
                    .triggerEvent(DyteEventType.OnDisconnectedFromMeetingRoom)
            }

            is SocketConnectionEvent.Reconnected -> {
                // Launched on serialScope rather than run inline. If the room was joined, it
                // prepares sfuUtils and then runs the whole joinRoom again, which fetches
                // capabilities and creates new transports. OnReconnectedToMeetingRoom fires in
                // either case.
                serialScope.launch { 
                    controllerContainer.loggerController.traceLog("RoomNodeController | Reconnected to the meeting room")
                    if (roomJoined) {
                        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handlePreReconnection()
                        joinRoom()
                        controllerContainer.loggerController.traceLog("RoomNodeController | Rejoined meeting room on network reconnection")
                    }
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnReconnectedToMeetingRoom)
                }
            }

            is SocketConnectionEvent.Reconnecting -> {
                // Pairs with the Reconnected case: for a joined room, it destroys video and leaves
                // the call here, so the rejoin after reconnecting starts from an empty media
                // state.
                serialScope.launch { 
                    controllerContainer.loggerController.traceLog("RoomNodeController | Detected network issue. Reconnecting to the meeting room")
                    if (roomJoined) {
                        controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
                        controllerContainer.sfuUtils.leaveCall()
                    }
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnReconnectingToMeetingRoom)
                }
            }

            is SocketConnectionEvent.ReconnectionFailed -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Failed to reconnect to the meeting room")
                controllerContainer.eventController
                    .triggerEvent(DyteEventType.OnMeetingRoomReconnectionFailed)
            }

            is SocketConnectionEvent.ReconnectionAttempt -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Attempt ${event.attemptNumber} to reconnect to meeting room")
            }

            is SocketConnectionEvent.ReconnectionAttemptFailed -> {
                controllerContainer.loggerController
                    .traceLog("RoomNodeController | Attempt ${event.attemptNumber} failed to reconnect to meeting room")
            }
        }
    }

    /**
     * Sends a transport request with flags (false, true, false), the reverse of the receive
     * request's (false, false, true). It casts the reply payload to WebRtcCreateTransportModel and
     * passes it, with the ICE servers, to sfuUtils to build the send transport.
     */
    override suspend fun connectToMediaProduction() {
        controllerContainer.socketController
            .sendMessage(
                OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                jsonParser.encodeToJsonElement(
                    CreateWebRTCTransportPayloadRequestModel(
                        false,
                        true,
                        false
                    )
                )
            )?.let { producerTransportResponse ->
                webRtcCreateTransportModelProducer =
                    controllerContainer.socketMessageResponseParser
                        .parseResponse(producerTransportResponse).payload as WebRtcCreateTransportModel
            }

        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportProd(
            webRtcCreateTransportModelProducer, iceServers
        )
        // Logged even when sfuUtils is not an IDyteMediaSoupUtils and no transport was built.
        controllerContainer.loggerController.traceLog("created produce transport")
    }

    private suspend fun connectToMediaConsumption() {
        // This runs before connectToMediaProduction in joinRoom, so this check also ensures the
        // send transport has ICE servers.
        if (!::iceServers.isInitialized) iceServers = getICEServers()
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(
            routerCapabilities
        )

        // The receive transport is requested only after the router capabilities are loaded into
        // sfuUtils.
        controllerContainer.socketController
            .sendMessage(
                OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                jsonParser.encodeToJsonElement(
                    CreateWebRTCTransportPayloadRequestModel(
                        false,
                        false,
                        true
                    )
                )
            )?.let { consumerTransportResponse ->
                webRtcCreateTransportModelConsumer =
                    controllerContainer.socketMessageResponseParser
                        .parseResponse(consumerTransportResponse).payload as WebRtcCreateTransportModel
            }

        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportRecv(
            webRtcCreateTransportModelConsumer, iceServers
        )
        controllerContainer.loggerController.traceLog("created receive transport")
    }

    /**
     * Sends GET_ROOM_STATE with no payload and passes the parsed room state to
     * participantController; nothing happens if sendMessage returns null.
     */
    private suspend fun getRoomState() {
        // fetches the peers and current state of room
        controllerContainer.socketController
            .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
            ?.let { roomStateResponse ->
                roomState = controllerContainer.socketMessageResponseParser
                    .parseResponse(roomStateResponse).payload as WebSocketRoomStateModel
                controllerContainer.loggerController.traceLog("room state received")
                controllerContainer.participantController.handleRoomState(roomState)
            }
    }

    /**
     * The capabilities reply is needed first because the join request below carries it as
     * rtpCapabilities.
     */
    private suspend fun _joinRoom() {
        controllerContainer.socketController
            .sendMessage(OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES, null)
            ?.let { routerCapabilitiesResponse ->
                routerCapabilities = controllerContainer.socketMessageResponseParser
                    .parseResponse(routerCapabilitiesResponse).payload as RouterCapabilitiesModel
                controllerContainer.loggerController.traceLog("received and processed router capabilities")
            }

        val joinRoomRequest = JoinRoomPayloadRequestModel()
        joinRoomRequest.device = Device(
            name = controllerContainer.platformUtilsProvider.platformUtils.getOsName(),
            version = controllerContainer.platformUtilsProvider.platformUtils.getOsVersion()
        )
        joinRoomRequest.displayName = controllerContainer.selfController.self.name
        // Inverts the self audio flag, so audioEnabled = false sends audioMuted = true.
        joinRoomRequest.audioMuted = !controllerContainer.selfController.self.audioEnabled
        joinRoomRequest.rtpCapabilities = routerCapabilities

        controllerContainer.socketController
            .sendMessage(
                OutboundMeetingEventType.JOIN_ROOM,
                jsonParser.encodeToJsonElement(joinRoomRequest)
            )?.let { joinRoomResponse ->
                joinRoom = controllerContainer.socketMessageResponseParser
                    .parseResponse(joinRoomResponse).payload as WebSocketJoinRoomModel
                // The parsed join reply goes to the participant, waitlist and stage controllers in
                // turn. joinRoom later reads its waitlisted flag from the joinRoom field.
                controllerContainer.participantController.handleRoomJoined(joinRoom)
                controllerContainer.waitlistController.handleRoomJoined(joinRoom)
                controllerContainer.stageController.handleRoomJoined(joinRoom)
                // Throws if the reply has no startedAt. In the media path this becomes a
                // join-failed event; in the other path it reaches the caller of joinRoom.
                controllerContainer.metaController.setMeetingStartedTimestamp(requireNotNull(joinRoom.startedAt))
            }
    }
}
