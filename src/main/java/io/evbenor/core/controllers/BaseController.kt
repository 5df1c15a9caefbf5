/*
 * Shared building blocks for the controllers: a base class that gives each controller the
 * container and a serial coroutine scope, the room node contract that the container's two room
 * controllers fill, the event types handed to EventController listeners, and small value types for
 * permissions, socket events, producers and peer priorities.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.media.hive.HiveTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * Each instance starts its own thread when it is built, named by its runtime class (for example
 * "ParticipantController"); the SupervisorJob keeps one failed launch from cancelling the others.
 */
open class BaseController(protected val controllerContainer: IControllerContainer) {
    /** Work launched here runs on one thread of this controller's own, in launch order. */
    protected val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext(javaClass.simpleName))

    open fun init() {}
}

/**
 * The last four methods have empty default bodies, so an implementation that does not override
 * them ignores those calls.
 */
interface IRoomNodeController {
    fun init()
    suspend fun joinRoom()
    fun leaveRoom()
    suspend fun connectToMediaProduction()
    suspend fun closeConsumers(peers: List<String>) {}
    suspend fun consumePeer(producingPeerId: String, force: Boolean?) {}
    suspend fun pinPeer(peerId: String?) {}
    suspend fun reconnectTransport(transport: HiveTransport) {}
}

sealed class DyteEventType {
    object OnConnectingToMeetingRoom : DyteEventType()
    object OnConnectedToMeetingRoom : DyteEventType()
    object OnMeetingRoomConnectionFailed : DyteEventType()
    object OnDisconnectedFromMeetingRoom : DyteEventType()
    object OnReconnectingToMeetingRoom : DyteEventType()
    object OnReconnectedToMeetingRoom : DyteEventType()
    object OnMeetingRoomReconnectionFailed : DyteEventType()
    object OnMeetingRoomJoinStarted : DyteEventType()
    data class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()
    data class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()
    object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()
    data class OnSelfWaitListStatusUpdate(val waitListStatus: WaitListStatus) : DyteEventType()
    object OnSelfAudioUpdate : DyteEventType()
    object OnMetaUpdate : DyteEventType()
    data class OnPeerVideoUpdate(val participant: DyteJoinedMeetingParticipant) : DyteEventType()

    /**
     * Objects print just their class name, for example OnMetaUpdate; the data classes generate
     * their own toString, which also prints their fields.
     */
    override fun toString(): String = javaClass.simpleName
}

enum class PermissionType { CAMERA, MICROPHONE }

interface SocketConnectionEventListener {
    fun onConnectionEvent(event: SocketConnectionEvent)
}

class PeerProducerMeta(
    val producerId: String,
    val kind: String,
    var paused: Boolean,
    val screenShare: Boolean,
    val peerId: String
)

/**
 * In ParticipantController.onSelectedPeersDiff, a priority above zero adds the peer to the
 * selection and any other value removes it.
 */
data class PeerWithPriority(val peerId: String, val priority: Int)
