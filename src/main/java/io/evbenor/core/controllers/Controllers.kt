/*
 * Small controllers that hold meeting state and talk to the room socket. EventController fans
 * events out to listeners. SelfController, MetaController and PresetController read fixed values
 * from the meeting info. MediaSoupController turns mediasoup transport and producer callbacks into
 * room socket messages and handles consumer messages. The rest keep state that their handlers
 * replace whole; the polls, chat and live stream controllers load theirs through the shared
 * request helper, which returns the parsed payload or null when no answer came.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.StageStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketLiveStreamModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketProduceModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

fun interface DyteEventListener {
    fun onEvent(event: DyteEventType)
}

class EventController {
    /**
     * Copy-on-write, so a listener added while triggerEvent runs does not disturb the iteration;
     * the same listener added twice gets every event twice.
     */
    private val listeners = CopyOnWriteArrayList<DyteEventListener>()

    fun addListener(listener: DyteEventListener) {
        listeners.add(listener)
    }

    /**
     * Calls the listeners on the caller's thread in the order they were added; an exception thrown
     * by one reaches the caller, and the later listeners miss that event.
     */
    fun triggerEvent(event: DyteEventType) {
        listeners.forEach { it.onEvent(event) }
    }
}

class SelfController(meetingInfo: DyteMeetingInfo) {
    val self = DyteSelfParticipant(meetingInfo).apply {
        _audioEnabled = meetingInfo.audioEnabled
        _videoEnabled = meetingInfo.videoEnabled
    }
    /**
     * Only onEnteredInRoom changes this, and only to true.
     */
    var isInRoom = false
        private set

    fun onEnteredInRoom() {
        isInRoom = true
    }
}

class MetaController(private val meetingInfo: DyteMeetingInfo) {
    /**
     * Read from the meeting info on each access.
     */
    val peerId get() = meetingInfo.peerId
    val isAudioEnabled get() = meetingInfo.audioEnabled
    val isVideoEnabled get() = meetingInfo.videoEnabled
    var meetingStartedTimestamp: String? = null
        private set

    fun getMeetingType() = meetingInfo.meetingType

    fun setMeetingStartedTimestamp(timestamp: String) {
        meetingStartedTimestamp = timestamp
    }
}

class PresetController(private val meetingInfo: DyteMeetingInfo) {
    fun canPublishAudio() = meetingInfo.canPublishAudio

    fun canPublishVideo() = meetingInfo.canPublishVideo
}

class PermissionController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    fun isPermissionGranted(type: PermissionType) =
        controllerContainer.platformUtilsProvider.platformUtils.isPermissionGranted(type)
}

/** The mediasoup room's signalling over the room socket. */
class MediaSoupController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    /**
     * Set by onProduce when the kind is "video", and set back to null by onProducerClose.
     */
    var videoProduceId: String? = null
        private set
    private val json = BaseApiService.json

    override fun init() {
        // Registers nothing unless sfuUtils is the mediasoup client.
        val mediaSoup = controllerContainer.sfuUtils as? IDyteMediaSoupUtils ?: return
        val socket = controllerContainer.socketController
        // Once mediasoup has taken the new consumer, the callback sends RESUME_CONSUMER and then
        // resumes the consumer locally on serialScope, so resumes run one at a time in arrival
        // order.
        socket.on("NEW_CONSUMER") { text ->
            val model = json.decodeFromString(WebSocketConsumerModel.serializer(), text)
            mediaSoup.handleNewConsumer(model) {
                serialScope.launch {
                    socket.sendMessage(OutboundMeetingEventType.RESUME_CONSUMER, buildJsonObject { put("id", model.id) })
                    mediaSoup.resumeConsumer(requireNotNull(model.id))
                }
            }
        }
        socket.on("CONSUMER_CLOSED") { text ->
            mediaSoup.handleCloseConsumer(json.decodeFromString(WebSocketConsumerClosedModel.serializer(), text))
        }
    }

    suspend fun onReceiveTransportConnected(id: String, dtlsParameters: String) = connectTransport(id, dtlsParameters)

    suspend fun onSendTransportConnected(id: String, dtlsParameters: String) = connectTransport(id, dtlsParameters)

    /**
     * The parameters arrive as a JSON string and are parsed, so they are sent as a nested JSON
     * value rather than a quoted string; text that is not JSON makes parseToJsonElement throw.
     */
    private suspend fun connectTransport(id: String, dtlsParameters: String) {
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
            buildJsonObject {
                put("transportId", id)
                put("dtlsParameters", json.parseToJsonElement(dtlsParameters))
            }
        )
    }

    /** Asks the server to produce and returns its producer id. */
    suspend fun onProduce(id: String, kind: String, rtpParameters: String, appData: String): String {
        val response = controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.PRODUCE,
            buildJsonObject {
                put("transportId", id)
                put("kind", kind)
                put("rtpParameters", json.parseToJsonElement(rtpParameters))
                put("appData", json.parseToJsonElement(appData))
            }
        )
        // A null answer or a null id throws IllegalArgumentException, and a payload of another
        // type throws ClassCastException.
        val producerId = requireNotNull(
            (controllerContainer.socketMessageResponseParser.parseResponse(requireNotNull(response)).payload as WebSocketProduceModel).id
        )
        if (kind == "video") videoProduceId = producerId
        return producerId
    }

    suspend fun onProducerClose(producerId: String) {
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.CLOSE_PRODUCER,
            buildJsonObject { put("producerId", producerId) }
        )
        videoProduceId = null
    }
}

class ConnectionController {
    /**
     * Holds the raw state strings as passed in, and is null until the first change.
     */
    var sendTransportState: String? = null
        private set
    var receiveTransportState: String? = null
        private set

    fun onSendTransportStateChanged(state: String) {
        sendTransportState = state
    }

    fun onReceiveTransportStateChanged(state: String) {
        receiveTransportState = state
    }
}

class RecordingController {
    var isRecording = false
        private set

    fun onRecordingPeerJoined() {
        isRecording = true
    }

    fun onRecordingPeerLeft() {
        isRecording = false
    }
}

class WaitlistController {
    var waitlistedPeers: List<WebSocketMeetingPeerUser> = emptyList()
        private set

    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) {
        // Replaced on each room join; a join without the list clears it.
        waitlistedPeers = joinRoom.waitlistedPeers.orEmpty()
    }
}

class StageController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    var stageStatus: StageStatus? = null
        private set

    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) {
        // Takes the join payload's stage status as it is, null included.
        stageStatus = joinRoom.stageStatus
    }

    /**
     * Sends JOIN_STAGE with no payload and marks the stage status once the send returns; the
     * answer is not read.
     */
    suspend fun joinStage() {
        controllerContainer.socketController.sendMessage(OutboundMeetingEventType.JOIN_STAGE, null)
        stageStatus = StageStatus.ON_STAGE
    }
}

class WebinarController(private val presetController: PresetController) {
    /**
     * True when the preset allows publishing audio, video or both.
     */
    fun shouldJoinStage() = presetController.canPublishAudio() || presetController.canPublishVideo()
}

/** Asks the room socket and returns the answer's payload. */
private suspend fun IControllerContainer.request(type: OutboundMeetingEventType): Any? =
    socketController.sendMessage(type, null)?.let { socketMessageResponseParser.parseResponse(it).payload }

class PollsController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    var polls: List<JsonObject> = emptyList()
        private set

    /**
     * No answer, or a payload of another type, leaves polls as they were; a payload without a list
     * empties them.
     */
    suspend fun loadPolls() {
        (controllerContainer.request(OutboundMeetingEventType.GET_POLLS) as? WebSocketPollsModel)?.let { polls = it.polls.orEmpty() }
    }
}

class ChatController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    var messages: List<JsonObject> = emptyList()
        private set

    /**
     * Same rule as loadPolls: only a WebSocketChatMessagesModel answer replaces messages.
     */
    suspend fun loadChatMessages() {
        (controllerContainer.request(OutboundMeetingEventType.GET_CHAT_MESSAGES) as? WebSocketChatMessagesModel)?.let { messages = it.messages.orEmpty() }
    }
}

class LiveStreamController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    var liveStreamData: WebSocketLiveStreamModel? = null
        private set

    suspend fun loadData() {
        // Unlike polls and chat, a missing or other answer sets this to null.
        liveStreamData = controllerContainer.request(OutboundMeetingEventType.GET_LIVESTREAM) as? WebSocketLiveStreamModel
    }
}
