// Stand-in for the maker's WebRTC wrapper library (not served by any registry): keeps track state only, moves no media.
package io.evbenor.webrtc

enum class MediaStreamTrackKind { Audio, Video }

enum class RtpTransceiverDirection { SendOnly, RecvOnly }

sealed class MediaStreamTrackState {
    object Live : MediaStreamTrackState()
    object Ended : MediaStreamTrackState()
}

open class MediaStreamTrack(val id: String, val kind: MediaStreamTrackKind) {
    var enabled: Boolean = true
    internal var readyState: MediaStreamTrackState = MediaStreamTrackState.Live

    /** Ends the track for good; `enabled` keeps its value, as in WebRTC. */
    fun stop() {
        readyState = MediaStreamTrackState.Ended
    }
}

class AudioStreamTrack(id: String) : MediaStreamTrack(id, MediaStreamTrackKind.Audio)

class VideoStreamTrack(id: String) : MediaStreamTrack(id, MediaStreamTrackKind.Video)

fun MediaStreamTrack.getReadyState(): MediaStreamTrackState = readyState

class MediaStream(val id: String, val tracks: List<MediaStreamTrack>)

class CommonRtpEncodingParameters {
    var ssrc: Long? = null
}

data class IceServer(val urls: List<String>, val username: String, val password: String)
