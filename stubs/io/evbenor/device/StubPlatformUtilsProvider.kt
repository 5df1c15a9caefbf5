// Stand-in for the device the library runs on (camera, microphone, speaker, OS, permissions): a
// host that is not rebuilt here. It keeps the state a real device would and moves no media.
package io.evbenor.device

import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDytePlatformUtils
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack
import java.util.UUID

class StubPlatformUtilsProvider(
    private val granted: Set<PermissionType> = PermissionType.values().toSet()
) : IDytePlatformUtilsProvider {
    override val mediaUtils = StubMediaUtils()
    override val videoUtils = StubVideoUtils()
    override val platformUtils = object : IDytePlatformUtils {
        override fun getOsName(): String = System.getProperty("os.name")
        override fun getOsVersion(): String = System.getProperty("os.version")
        override fun isPermissionGranted(type: PermissionType) = type in granted
    }
}

class StubMediaUtils : IDyteMediaUtils {
    override var logger: ILoggerController? = null
    override var platform: String? = null
    override var audioStream: MediaStream? = null
        private set
    override var videoStream: MediaStream? = null
        private set
    var frontCamera = true
        private set
    var speakerphone = false
        private set

    override fun createAudioTrack() = AudioStreamTrack("mic-${UUID.randomUUID()}").also {
        audioStream = MediaStream("mic", listOf(it))
    }

    override fun getVideoTrack() = VideoStreamTrack("camera-${UUID.randomUUID()}").also {
        videoStream = MediaStream("camera", listOf(it))
    }

    override fun switchCamera() {
        frontCamera = !frontCamera
        logger?.traceLog("device | switched to the ${if (frontCamera) "front" else "back"} camera")
    }

    override fun routeAudioFromSpeakerphone() {
        speakerphone = true
    }

    override fun dispose() {
        (audioStream?.tracks.orEmpty() + videoStream?.tracks.orEmpty()).forEach { it.stop() }
        audioStream = null
        videoStream = null
    }
}

class StubVideoUtils : IDyteVideoUtils {
    var destroyed = 0
        private set

    override fun destroyAll() {
        destroyed++
    }
}
