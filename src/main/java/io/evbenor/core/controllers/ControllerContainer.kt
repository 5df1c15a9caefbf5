/*
 * Builds the whole controller graph for one meeting and lets each controller reach the others
 * through the container. Properties initialise from top to bottom while this is passed out, so a
 * controller handed this must not read container properties in its constructor. A non-null
 * socketService, present only when meetingInfo.useHive is set, selects DyteHive and
 * HiveController; otherwise DyteMediaSoup and RoomNodeController are used. init() wires the SFU
 * client and the socket handlers, then connects the sockets.
 */
package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.media.DyteHive
import io.evbenor.core.media.DyteMediaSoup
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.network.ApiClient
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.observability.LoggerController
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteSFUUtils
import io.evbenor.core.socket.SocketController
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SocketService

/**
 * The view of the container that controllers get, so each can call the others without holding them
 * directly.
 */
interface IControllerContainer {
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val loggerController: ILoggerController
    val eventController: EventController
    val metaController: MetaController
    val presetController: PresetController
    val permissionController: PermissionController
    val selfController: SelfController
    val apiClient: ApiClient
    val socketController: SocketController
    val socketMessageResponseParser: SocketMessageResponseParser
    val participantController: ParticipantController
    val mediaSoupController: MediaSoupController
    val connectionController: ConnectionController
    val recordingController: RecordingController
    val waitlistController: WaitlistController
    val stageController: StageController
    val webinarController: WebinarController
    val liveStreamController: LiveStreamController
    val pollsController: PollsController
    val chatController: ChatController
    val sfuUtils: IDyteSFUUtils
    val roomNodeController: IRoomNodeController
}

/**
 * The library's start: creates every controller of one meeting in dependency order, the Hive set
 * or the mediasoup set by the meeting info. Call init(), then roomNodeController.joinRoom().
 */
class ControllerContainer(
    meetingInfo: DyteMeetingInfo,
    override val platformUtilsProvider: IDytePlatformUtilsProvider,
    callStats: CallStats,
    joinRoomEventPublisher: JoinRoomEventPublisher? = null
) : IControllerContainer {
    override val loggerController: ILoggerController = LoggerController()
    override val eventController = EventController()
    override val metaController = MetaController(meetingInfo)
    override val presetController = PresetController(meetingInfo)
    override val permissionController = PermissionController(this)
    override val selfController = SelfController(meetingInfo)
    override val apiClient = ApiClient(meetingInfo.baseUrl)
    override val socketController = SocketController(meetingInfo)
    override val socketMessageResponseParser = SocketMessageResponseParser()
    override val participantController = ParticipantController(this)
    override val mediaSoupController = MediaSoupController(this)
    override val connectionController = ConnectionController()
    override val recordingController = RecordingController()
    override val waitlistController = WaitlistController()
    override val stageController = StageController(this)
    override val webinarController = WebinarController(presetController)
    override val liveStreamController = LiveStreamController(this)
    override val pollsController = PollsController(this)
    override val chatController = ChatController(this)
    /**
     * Null for mediasoup meetings; the two properties below key off it, so the SFU client and the
     * room controller always belong to the same path.
     */
    val socketService = if (meetingInfo.useHive) SocketService(meetingInfo) else null
    override val sfuUtils: IDyteSFUUtils = socketService?.let { DyteHive(it) } ?: DyteMediaSoup(callStats)
    override val roomNodeController: IRoomNodeController = socketService
        ?.let { HiveController(this, it, joinRoomEventPublisher) }
        ?: RoomNodeController(this, callStats, joinRoomEventPublisher)

    /**
     * Order matters here. sfuUtils.init sets the container that DyteHive needs before any call,
     * and MediaSoupController.init checks the type of sfuUtils. The participant and media handlers
     * are registered with on() before either socket is asked to connect.
     */
    fun init() {
        sfuUtils.init(this)
        roomNodeController.init()
        participantController.init()
        mediaSoupController.init()
        socketController.connect()
        socketService?.connect()
    }
}
