/*
 * Defines the contract of the Hive media client and adapts the media library's logger to the
 * logger controller. IDyteHive builds on the common SFU contract. It adds send and receive
 * transport setup, sharing local mic and camera tracks, and creating, resuming and closing
 * consumers. It exposes its consumers as a read-only map, the producer id map as one that callers
 * may change, and a flow of strings to observe.
 */
package io.evbenor.core.media

import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.platform.IDyteSFUUtils
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.Flow

/** The Hive media client that HiveController drives. */
interface IDyteHive : IDyteSFUUtils {
    val consumers: Map<String, HiveConsumer>
    val producerIdToConsumerIdMap: MutableMap<String, String>
    val observerFlow: Flow<String>
    suspend fun setupTransports()
    /**
     * Model and ICE server list are both nullable here, unlike the mediasoup contract, so
     * implementations must accept either being absent.
     */
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?)
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?)
    fun stopAllTransports()
    suspend fun shareMic(track: AudioStreamTrack)
    suspend fun shareCam(track: VideoStreamTrack)
    suspend fun pauseMic()
    suspend fun resetVideoProducers(videoTrack: VideoStreamTrack?, screenShareTrack: VideoStreamTrack?)
    fun getSelfTrack(): Pair<MediaStreamTrack?, VideoStreamTrack?>
    suspend fun handleNewConsumer(options: HiveConsumerOptions)
    suspend fun consumePeer(peerId: String)
    suspend fun handleResumeConsumer(consumerId: String)
    suspend fun closeConsumer(consumerId: String)
    suspend fun closeConsumers(consumerIds: List<String>)
    suspend fun cleanupConsumers(peerId: String?)
}

/** The media client's logger, writing to the logger controller. */
class MediasoupLogger(private val loggerController: ILoggerController) : IMediaClientLogger {
    /**
     * Messages pass through unchanged; with LoggerController they reach standard output and
     * standard error.
     */
    override fun log(message: String) = loggerController.traceLog(message)

    override fun error(message: String) = loggerController.traceError(message)
}
