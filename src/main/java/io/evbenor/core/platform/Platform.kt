/*
 * Declares the contracts between the meeting core, the media server client and the device.
 * IDyteSFUUtils is the base that both media clients share. IDyteMediaSoupUtils adds loading router
 * capabilities, creating receive and send transports, producing, consumer events, self mute and
 * reconnection handling. IDytePlatformUtilsProvider bundles the media, video and platform
 * utilities; the platform utilities answer OS name, OS version and per-type permission checks.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack

/** The media client of a meeting: mediasoup or Hive. */
interface IDyteSFUUtils {
    fun init(controllerContainer: IControllerContainer)
    suspend fun leaveCall()
}

interface IDyteMediaSoupUtils : IDyteSFUUtils {
    suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterCapabilitiesModel)
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun produceMedia()
    /**
     * The only consumer handler that reports completion through a callback; the others return
     * nothing and do not suspend.
     */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)
    fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel)
    fun handleResumeConsumer(id: String)
    fun resumeConsumer(id: String)
    fun handlePauseConsumer(id: String)
    fun onCameraStreamKilled()
    suspend fun connectCameraTransport()
    suspend fun connectAudioTransport(id: String)
    suspend fun muteSelfAudio(): Boolean
    suspend fun unmuteSelfAudio(): Boolean
    suspend fun muteSelfVideo(): Boolean
    suspend fun unmuteSelfVideo(): Boolean
    /**
     * The audio half is typed Any?, so callers must cast it; the video half is a VideoStreamTrack.
     */
    fun getSelfTrack(): Pair<Any?, VideoStreamTrack?>
    fun switchCamera()
    fun handlePreReconnection()
}

/** The device's camera, microphone and speaker. */
interface IDyteMediaUtils {
    /**
     * Settable after construction, so the logger and platform name stay null until assigned.
     */
    var logger: ILoggerController?
    var platform: String?
    val audioStream: MediaStream?
    val videoStream: MediaStream?
    fun createAudioTrack(): AudioStreamTrack
    fun getVideoTrack(): VideoStreamTrack
    fun switchCamera()
    fun routeAudioFromSpeakerphone()
    fun dispose()
}

interface IDyteVideoUtils {
    fun destroyAll()
}

interface IDytePlatformUtils {
    fun getOsName(): String
    fun getOsVersion(): String
    fun isPermissionGranted(type: PermissionType): Boolean
}

interface IDytePlatformUtilsProvider {
    val mediaUtils: IDyteMediaUtils
    val videoUtils: IDyteVideoUtils
    val platformUtils: IDytePlatformUtils
}
