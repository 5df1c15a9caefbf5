/*
 * Checks the mediasoup path over the room socket in a test meeting. It covers joining, the waiting
 * list, presets that cannot publish, failed joins, retried ICE fetches and reconnection. It also
 * covers consuming and closing remote media, screenshares, self mute and camera switching,
 * header-extension renaming, and what each peer produces. Each test has a fresh TestMeeting closed
 * after it, and private DyteMediaSoup fields are read by reflection.
 */
package io.evbenor.core

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.media.DyteMediaSoup
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketProduceModel
import io.evbenor.media.Consumer
import io.evbenor.media.Device
import io.evbenor.webrtc.AudioStreamTrack
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RoomNodeControllerTest {
    private val meeting = TestMeeting()

    @AfterEach
    fun close() = meeting.close()

    /**
     * Valid only for peers joined without hive, whose SFU client is a DyteMediaSoup.
     */
    private val TestPeer.mediaSoup get() = container.sfuUtils as DyteMediaSoup

    /**
     * Reads the private consumers field by reflection, so renaming or retyping that field breaks
     * these tests at run time, not at compile time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun TestPeer.consumers() = DyteMediaSoup::class.java.getDeclaredField("consumers")
        .apply { isAccessible = true }.get(mediaSoup) as List<Consumer>

    /**
     * Kinds the server records as produced by this peer, such as audio and video.
     */
    private fun TestPeer.producedKinds() = meeting.server.producerKinds(id)

    @Test
    fun `a publishing participant joins the media room`() {
        val bob = meeting.join("Bob")
        val ada = meeting.join("Ada")

        assertTrue(ada.events.any { it is DyteEventType.OnMeetingRoomJoined })
        assertTrue(DyteEventType.OnMetaUpdate in ada.events)
        assertEquals(setOf("audio", "video"), ada.producedKinds())
        // Bob, who joined first, is Ada's single active participant.
        assertEquals(listOf(ada.sees(bob)), ada.participants.active)
        // The poll's question is a JSON string whose toString keeps its quotes, so they are
        // trimmed before comparing.
        assertEquals("Lunch?", ada.container.pollsController.polls.single()["question"]?.toString()?.trim('"'))
        assertEquals(1, ada.container.chatController.messages.size)
        assertNotNull(ada.container.selfController.self._videoTrack)
        assertTrue(ada.container.selfController.isInRoom)
        assertNotNull(ada.container.metaController.meetingStartedTimestamp)
    }

    @Test
    fun `a participant on the waiting list gets no producer transport`() {
        val visitor = meeting.join("Visitor")

        assertTrue(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.WAITING) in visitor.events)
        assertEquals(WaitListStatus.WAITING, visitor.container.selfController.self._waitListStatus)
        // A waitlisted peer still registers its consuming transport once but never registers a
        // producing one.
        assertEquals(1, visitor.calls("registerConsumingTransport"))
        assertEquals(0, visitor.calls("registerProducingTransport"))
        assertFalse(visitor.events.any { it is DyteEventType.OnMeetingRoomJoined })
    }

    @Test
    fun `a participant whose preset cannot publish joins without media`() {
        // With both publish flags off, the peer joins and receives chat but never produces,
        // registers no producing transport and sees no polls.
        val viewer = meeting.join("Viewer") { it.copy(canPublishAudio = false, canPublishVideo = false) }

        assertTrue(viewer.events.any { it is DyteEventType.OnMeetingRoomJoined })
        assertEquals(1, viewer.calls("registerConsumingTransport"))
        assertEquals(0, viewer.calls("registerProducingTransport"))
        assertEquals(1, viewer.container.chatController.messages.size)
        assertTrue(viewer.container.pollsController.polls.isEmpty())
        assertTrue(viewer.producedKinds().isEmpty())
    }

    @Test
    fun `a join that fails is reported`() {
        // A meeting seeded with a null iceServers list makes the join fail with
        // OnMeetingRoomJoinFailed.
        TestMeeting(seed = """{"iceServers":null}""").use { withoutIceServers ->
            val ada = withoutIceServers.join("Ada")

            assertTrue(ada.events.any { it is DyteEventType.OnMeetingRoomJoinFailed })
            assertFalse(ada.events.any { it is DyteEventType.OnMeetingRoomJoined })
        }
    }

    @Test
    fun `a join fetches the ICE servers that init could not`() {
        // With the server down, the ICE fetch at peer creation fails. stderr is captured until
        // that error appears, then restored in finally so later tests print normally.
        meeting.server.stop()
        val stderr = System.err
        val errors = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
        val ada = try {
            meeting.peer("Ada").also { eventually("ICE fetch failed") { "ice servers" in errors.toString() } }
        } finally {
            System.setErr(stderr)
        }
        meeting.server = meeting.startServer()
        // Joining after the server restarts succeeds, so the join fetches the ICE servers itself.
        ada.join()

        assertTrue(ada.events.any { it is DyteEventType.OnMeetingRoomJoined })
    }

    @Test
    fun `socket connection events become meeting events and a reconnect rejoins`() {
        val ada = meeting.join("Ada")
        assertEquals(listOf(DyteEventType.OnConnectingToMeetingRoom, DyteEventType.OnConnectedToMeetingRoom), ada.events.take(2))

        // Stopping the server yields disconnect and reconnecting events, and the video utilities
        // are destroyed once.
        meeting.server.stop()
        eventually("reconnecting") { DyteEventType.OnReconnectingToMeetingRoom in ada.events }
        assertTrue(DyteEventType.OnDisconnectedFromMeetingRoom in ada.events)
        assertEquals(1, ada.provider.videoUtils.destroyed)
        meeting.server = meeting.startServer()

        eventually("reconnected") { DyteEventType.OnReconnectedToMeetingRoom in ada.events }
        // The reconnect rejoins: a second joined event appears, and audio and video are produced
        // again.
        assertEquals(2, ada.events.count { it is DyteEventType.OnMeetingRoomJoined })
        assertEquals(setOf("audio", "video"), ada.producedKinds())
    }

    @Test
    fun `a remote peer's media is consumed, resumed and closed`() {
        val ada = meeting.join("Ada")
        val bob = meeting.join("Bob")

        // Bob holds two consumers for Ada, her mic and her camera.
        eventually("Ada's mic and camera on Bob's side") { bob.sees(ada)?._videoTrack != null && bob.consumers().count { it.peerId == ada.id } == 2 }
        assertTrue(bob.events.any { it is DyteEventType.OnPeerVideoUpdate && it.participant.id == ada.id })

        runBlocking { ada.mediaSoup.muteSelfVideo() }
        // Muting Ada's video closes her camera producer, so Bob keeps only the audio consumer.
        eventually("Ada's camera consumer closed") { bob.consumers().none { it.peerId == ada.id && it.track !is AudioStreamTrack } }
        assertEquals(1, bob.consumers().count { it.peerId == ada.id })

        // A consumer event with only peerId must not block the next real one: after Ada unmutes,
        // Bob again holds two consumers for her.
        bob.mediaSoup.handleNewConsumer(WebSocketConsumerModel(peerId = ada.id)) {}
        runBlocking { ada.mediaSoup.unmuteSelfVideo() }
        eventually("Ada's camera consumed after a broken consumer event") { bob.consumers().count { it.peerId == ada.id } == 2 }
    }

    @Test
    fun `a remote screenshare produced over the room socket starts and ends`() {
        val ada = meeting.join("Ada")
        val bob = meeting.join("Bob")
        eventually("Ada sees Bob") { ada.sees(bob) != null }
        val socket = bob.container.socketController
        // A screenshare produced directly over Bob's room socket. The answer parses to
        // WebSocketProduceModel, whose id is later sent with CLOSE_PRODUCER.
        val produce = """{"kind":"video","rtpParameters":{"codecs":[{"mimeType":"video/VP8","clockRate":90000}]},
            "appData":{"screenShare":true,"peerId":"${bob.id}"}}"""
        val screen = runBlocking {
            val answer = socket.sendMessage(OutboundMeetingEventType.PRODUCE, BaseApiService.json.parseToJsonElement(produce))
            (bob.container.socketMessageResponseParser.parseResponse(answer!!).payload as WebSocketProduceModel).id!!
        }
        eventually("Bob's screenshare on Ada's side") {
            ada.participants.screenshares.singleOrNull().let { it?.id == bob.id && it._screenShareTrack != null }
        }

        runBlocking { socket.sendMessage(OutboundMeetingEventType.CLOSE_PRODUCER, buildJsonObject { put("producerId", screen) }) }
        eventually("screenshare ended") { ada.participants.screenshares.isEmpty() }
    }

    @Test
    fun `self audio and video are muted, unmuted, switched and left`() {
        val ada = meeting.join("Ada")
        val (audio, video) = ada.mediaSoup.getSelfTrack()

        // Audio mute flips the enabled flag of the same track. Video mute closes the producer and
        // clears the track, and unmuting video makes a new track.
        runBlocking { ada.mediaSoup.muteSelfAudio() }
        assertFalse((audio as AudioStreamTrack).enabled)
        runBlocking { ada.mediaSoup.unmuteSelfAudio() }
        assertTrue(audio.enabled)

        runBlocking { ada.mediaSoup.muteSelfVideo() }
        eventually("camera producer closed on the server") { ada.producedKinds() == setOf("audio") }
        assertNull(ada.mediaSoup.getSelfTrack().second)
        runBlocking { ada.mediaSoup.unmuteSelfVideo() }
        assertEquals(setOf("audio", "video"), ada.producedKinds())
        assertTrue(ada.container.selfController.self._videoTrack.let { it != null && it !== video })

        ada.mediaSoup.switchCamera()
        assertFalse(ada.mediaUtils.frontCamera)

        // leaveCall clears both self tracks and sends the disconnect event exactly once.
        runBlocking { ada.mediaSoup.leaveCall() }
        assertEquals(Pair(null, null), ada.mediaSoup.getSelfTrack())
        assertEquals(1, ada.calls("sendDisconnectEvent"))
    }

    @Test
    fun `the video-orientation extension is renamed when capabilities load`() {
        val ada = meeting.join("Ada")
        val device = DyteMediaSoup::class.java.getDeclaredField("mediaSoupDevice").apply { isAccessible = true }.get(ada.mediaSoup) as Device
        val uris = device.rtpCapabilities()!!.headerExtensions.map { it.uri }

        // After capabilities load, only the renamed video-orientation URI is listed, not the
        // standard one.
        assertTrue("do not respect !urn:3gpp:video-orientation!" in uris)
        assertFalse("urn:3gpp:video-orientation" in uris)
    }

    @Test
    fun `preset, developer flags and permissions decide what is produced`() {
        // A preset without video gives audio only, and audioEnabled false gives video only. A peer
        // granted only the microphone gives audio only and also gets the without-camera-permission
        // event.
        val noVideoPreset = meeting.join("A") { it.copy(canPublishVideo = false) }
        val audioOff = meeting.join("B") { it.copy(audioEnabled = false) }
        val noCamera = meeting.peer("C", granted = setOf(PermissionType.MICROPHONE)).apply { join() }

        assertEquals(setOf("audio"), noVideoPreset.producedKinds())
        assertEquals(setOf("video"), audioOff.producedKinds())
        assertEquals(setOf("audio"), noCamera.producedKinds())
        assertTrue(DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission in noCamera.events)
    }
}
