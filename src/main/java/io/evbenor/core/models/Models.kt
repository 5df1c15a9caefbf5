/*
 * Holds the caller's meeting settings and the in-memory participant model. The self participant
 * takes its id and name from peerId and displayName. Participants keep mutable underscore-prefixed
 * state that getters read. MeetingRoomParticipants groups joined peers, screenshares, the pinned
 * peer and the active list; its two lists are copy-on-write, so readers can iterate while other
 * threads change them.
 */
package io.evbenor.core.models

import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.serialization.Serializable
import java.util.concurrent.CopyOnWriteArrayList

/** The settings the library's caller gives for one meeting. */
data class DyteMeetingInfo(
    val baseUrl: String,
    val roomName: String,
    val peerId: String,
    val displayName: String,
    val meetingType: DyteMeetingType = DyteMeetingType.GROUP_CALL,
    val useHive: Boolean = false,
    val canPublishAudio: Boolean = true,
    val canPublishVideo: Boolean = true,
    val audioEnabled: Boolean = true,
    val videoEnabled: Boolean = true
)

enum class DyteMeetingType { GROUP_CALL, WEBINAR, LIVESTREAM }

enum class WaitListStatus { NONE, WAITING }

@Serializable
enum class StageStatus { OFF_STAGE, ON_STAGE }

open class DyteJoinedMeetingParticipant(val id: String, val name: String) {
    var _audioEnabled: Boolean = false
    var _videoEnabled: Boolean = false
    var _videoTrack: VideoStreamTrack? = null
    val audioEnabled: Boolean get() = _audioEnabled
    val videoEnabled: Boolean get() = _videoEnabled

    /**
     * Shows the getter values, e.g. Ada(p1, audio=true, video=false) for name Ada, id p1 and only
     * audio on.
     */
    override fun toString() = "$name($id, audio=$audioEnabled, video=$videoEnabled)"
}

class DyteSelfParticipant(private val meetingInfo: DyteMeetingInfo) :
    DyteJoinedMeetingParticipant(meetingInfo.peerId, meetingInfo.displayName) {
    var _waitListStatus: WaitListStatus = WaitListStatus.NONE

    /**
     * False only when both publish flags are false; either one being true is enough.
     */
    fun shouldJoinMediaRoom() = meetingInfo.canPublishAudio || meetingInfo.canPublishVideo
}

class DyteScreenShareMeetingParticipant(val id: String, val name: String) {
    var _screenShareTrack: VideoStreamTrack? = null

    companion object {
        /**
         * Copies only id and name; the new entry's track starts null.
         */
        fun get(participant: DyteJoinedMeetingParticipant) =
            DyteScreenShareMeetingParticipant(participant.id, participant.name)
    }
}

class MeetingRoomParticipants {
    val joined = CopyOnWriteArrayList<DyteJoinedMeetingParticipant>()
    val screenshares = CopyOnWriteArrayList<DyteScreenShareMeetingParticipant>()
    var pinned: DyteJoinedMeetingParticipant? = null
    var active: List<DyteJoinedMeetingParticipant> = emptyList()
}
