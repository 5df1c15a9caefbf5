/*
 * Keeps the room's participant model in step with socket events and with join or state payloads.
 * For Hive meetings it also picks up to six grid peers and asks HiveController to activate or
 * deactivate them. Joins are keyed by peer id, so a peer reported twice is added once, and a leave
 * clears the peer from every list. Selection updates replace selectedPeers and then refresh the
 * grid on serialScope, so refreshes run one after another; the grid list is volatile and is only
 * ever replaced, never changed in place.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.models.MeetingRoomParticipants
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.launch

class ParticipantController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    val meetingRoomParticipants = MeetingRoomParticipants()

    /** The ids of the Hive grid: the peers whose camera is consumed. */
    @Volatile
    var currentActiveGridParticipantsHive: List<String> = emptyList()
        private set
    private var selectedPeers: List<String> = emptyList()

    override fun init() {
        val json = BaseApiService.json
        controllerContainer.socketController.on("PEER_JOINED") {
            onPeerJoined(json.decodeFromString(WebSocketMeetingPeerUser.serializer(), it))
        }
        controllerContainer.socketController.on("PEER_LEFT") {
            onPeerLeft(json.decodeFromString(WebSocketPeerLeftModel.serializer(), it))
        }
    }

    private fun find(peerId: String?) = meetingRoomParticipants.joined.find { it.id == peerId }

    private fun addPeers(peers: List<WebSocketMeetingPeerUser>?) = peers?.forEach { onPeerJoined(it) }

    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) = addPeers(joinRoom.peers)

    fun handleRoomState(roomState: WebSocketRoomStateModel) {
        addPeers(roomState.data?.peers)
        // Takes the first GRID_SIZE joined ids as the grid (for example, 8 joined peers give the
        // first 6) without calling HiveController.
        currentActiveGridParticipantsHive = meetingRoomParticipants.joined.take(GRID_SIZE).map { it.id }
    }

    fun onPeerJoined(peer: WebSocketMeetingPeerUser) {
        // A peer without an id is ignored, and one already joined is kept as it is, so a join
        // payload and a PEER_JOINED for the same peer add one participant.
        val id = peer.peerId ?: return
        if (find(id) != null) return
        meetingRoomParticipants.joined.add(DyteJoinedMeetingParticipant(id, peer.userName ?: "").apply {
            // Audio counts as enabled unless audioMuted is true, so a missing flag means on; video
            // counts as enabled only when videoEnabled is true, so a missing flag means off.
            _audioEnabled = peer.audioMuted != true
            _videoEnabled = peer.videoEnabled == true
        })
    }

    fun onPeerLeft(peerLeft: WebSocketPeerLeftModel) {
        meetingRoomParticipants.joined.removeIf { it.id == peerLeft.id }
        meetingRoomParticipants.screenshares.removeIf { it.id == peerLeft.id }
        if (meetingRoomParticipants.pinned?.id == peerLeft.id) meetingRoomParticipants.pinned = null
        meetingRoomParticipants.active = meetingRoomParticipants.active.filter { it.id != peerLeft.id }
        // The grid only drops the id here; deactivatePeer is not called for it.
        currentActiveGridParticipantsHive = currentActiveGridParticipantsHive - peerLeft.id.orEmpty()
    }

    fun onPeerAudioMuted(mute: WebSocketPeerMuteModel) {
        find(mute.peerId)?._audioEnabled = false
    }

    fun onPeerAudioUnmuted(mute: WebSocketPeerMuteModel) {
        find(mute.peerId)?._audioEnabled = true
    }

    fun onPeerPinned(pinned: WebSocketPeerPinnedModel) {
        meetingRoomParticipants.pinned = find(pinned.peerId)
    }

    fun onPeerUnpinned() {
        meetingRoomParticipants.pinned = null
    }

    fun onPeerScreenShareStarted(participant: DyteScreenShareMeetingParticipant, track: VideoStreamTrack) {
        participant._screenShareTrack = track
        // Removing first keeps one entry per peer and moves a restarted share to the end.
        meetingRoomParticipants.screenshares.removeIf { it.id == participant.id }
        meetingRoomParticipants.screenshares.add(participant)
    }

    fun onPeerScreenSharedEnded(participant: DyteScreenShareMeetingParticipant) {
        meetingRoomParticipants.screenshares.removeIf { it.id == participant.id }
    }

    fun setPage(page: Int) {
        // Page 0 holds joined peers 0 to 5 and page 1 holds peers 6 to 11; a page past the end is
        // empty, and a negative page makes drop throw IllegalArgumentException.
        meetingRoomParticipants.active = meetingRoomParticipants.joined.drop(page * GRID_SIZE).take(GRID_SIZE)
    }

    /** The Hive edge's selection: compulsory peers first, then the audio peers. */
    fun onSelectedPeers(selected: WebSocketSelectedPeersModel) {
        // distinct keeps the first occurrence, so a peer that is both compulsory and an audio peer
        // stays in its compulsory place.
        selectedPeers = (selected.compulsoryPeers.orEmpty() + selected.audioPeers.orEmpty()).distinct()
        serialScope.launch { refreshGridParticipantsHive() }
    }

    fun onSelectedPeersDiff(peers: List<PeerWithPriority>) {
        var selection = selectedPeers
        // A positive priority appends the peer and any other value removes it; for example, [a, b]
        // with (c, 1) and (a, 0) gives [b, c]. distinct then drops a repeat added for a peer
        // already selected.
        peers.forEach { selection = if (it.priority > 0) selection + it.peerId else selection - it.peerId }
        selectedPeers = selection.distinct()
        serialScope.launch { refreshGridParticipantsHive() }
    }

    /**
     * The grid is the pinned peer, then the selected peers, then the other joined peers; the peers
     * that left it are deactivated and those in it activated through the Hive controller.
     */
    suspend fun refreshGridParticipantsHive(force: Boolean = false) {
        // Returns at once for any room controller other than HiveController.
        val hiveController = controllerContainer.roomNodeController as? HiveController ?: return
        val joinedIds = meetingRoomParticipants.joined.map { it.id }
        // For example, with pinned p, selected [x, s] and joined [j, p, s], x is not joined and
        // falls out, giving [p, s, j], which is then cut to GRID_SIZE.
        val grid = (listOfNotNull(meetingRoomParticipants.pinned?.id) + selectedPeers + joinedIds)
            .distinct().filter { it in joinedIds }.take(GRID_SIZE)
        val left = currentActiveGridParticipantsHive - grid.toSet()
        currentActiveGridParticipantsHive = grid
        left.forEach { hiveController.deactivatePeer(it) }
        // Every grid peer is activated on each refresh, not just the new ones, with force passed
        // through.
        grid.forEach { hiveController.activatePeer(it, force) }
    }

    companion object {
        const val GRID_SIZE = 6
    }
}
