/*
 * Checks the Hive media path end to end in a test meeting where every peer joins with hive set. It
 * covers mutual consumption, broadcast updates, grid selection, transport rebuilds and peer
 * activation. Each test has a fresh TestMeeting that is closed after it. State that arrives
 * asynchronously is polled with eventually, and suspending calls are wrapped in runBlocking.
 */
package io.evbenor.core

import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.runBlocking
import media.ProducerKind
import media.edge.ProducerCloseRequest
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HiveControllerTest {
    private val meeting = TestMeeting()

    @AfterEach
    fun close() = meeting.close()

    /**
     * Consumers this peer's Hive client holds for the given peer; a peer whose mic and camera are
     * both consumed gives two.
     */
    private fun TestPeer.consumersOf(peer: TestPeer) = hive.consumers.values.filter { it.peerId == peer.id }

    /**
     * The camera is the video consumer whose appData does not flag a screenshare; the result is
     * null when no such consumer is held.
     */
    private fun TestPeer.cameraOf(peer: TestPeer) =
        consumersOf(peer).find { it.kind == MediaStreamTrackKind.Video && it.appData["screenShare"] != true }

    @Test
    fun `two peers join through the Hive edge and consume each other`() {
        val ada = meeting.join("Ada", hive = true)
        val bob = meeting.join("Bob", hive = true)

        // Bob's view of Ada is checked at once, while Ada's view of Bob arrives later and is
        // polled.
        assertNotNull(bob.sees(ada))
        eventually("Ada sees Bob") { ada.sees(bob) != null }
        assertEquals(setOf("audio", "video"), meeting.server.producerKinds(ada.id))
        assertNotNull(ada.container.selfController.self._videoTrack)
        eventually("Bob consumes Ada") { bob.consumersOf(ada).size == 2 && bob.sees(ada)?._videoTrack != null }
        eventually("Ada consumes Bob") { ada.consumersOf(bob).size == 2 }
    }

    @Test
    fun `Hive broadcasts update the participants`() {
        val ada = meeting.join("Ada", hive = true)
        val bob = meeting.join("Bob", hive = true)
        eventually("Ada has Bob's camera") { ada.sees(bob)?._videoTrack != null }

        // Pausing Bob's mic reaches Ada as a broadcast that sets audioEnabled false on her copy of
        // him.
        runBlocking { bob.hive.pauseMic() }
        eventually("Bob muted for Ada") { ada.sees(bob)?.audioEnabled == false }

        // Passing null for both tracks leaves Bob without video producers, so Ada loses both his
        // camera consumer and his track.
        runBlocking { bob.hive.resetVideoProducers(null, null) }
        eventually("Bob's camera closed for Ada") { ada.cameraOf(bob) == null && ada.sees(bob)?._videoTrack == null }

        meeting.server.setRecording("room", true)
        eventually("recording") { ada.container.recordingController.isRecording }
        meeting.server.setRecording("room", false)
        eventually("recording stopped") { !ada.container.recordingController.isRecording }

        runBlocking { ada.hiveController.pinPeer(bob.id) }
        eventually("Bob pinned") { ada.participants.pinned?.id == bob.id }
        runBlocking { ada.hiveController.pinPeer(null) }
        eventually("Bob unpinned") { ada.participants.pinned == null }

        bob.leave()
        eventually("Bob left") { ada.sees(bob) == null && ada.consumersOf(bob).isEmpty() }
    }

    @Test
    fun `selected peers drive the grid`() {
        val ada = meeting.join("Ada", hive = true)
        // Seven others join. The wait wants six of them in Ada's grid with a camera and P7 with a
        // single consumer, so one peer stays out of the grid.
        val others = (1..7).map { meeting.join("P$it", hive = true) }
        val (first, last) = others.first() to others.last()
        eventually("six cameras in Ada's grid") { others.count { ada.cameraOf(it) != null } == 6 && ada.consumersOf(last).size == 1 }

        // Muting P1 moves it out of the grid and lets P7 in, while P1 keeps one consumer.
        runBlocking { first.hive.pauseMic() }
        eventually("P1 left the grid and P7 entered it") { ada.cameraOf(first) == null && ada.cameraOf(last) != null }
        assertEquals(1, ada.consumersOf(first).size)

        val second = others[1]
        // Given P2's peer id, closeConsumers leaves Ada with none of P2's consumers, and
        // consumePeer restores two without waiting.
        runBlocking { ada.hiveController.closeConsumers(listOf(second.id)) }
        assertTrue(ada.consumersOf(second).isEmpty())
        runBlocking { ada.hiveController.consumePeer(second.id, false) }
        assertEquals(2, ada.consumersOf(second).size)
    }

    @Test
    fun `a failed transport is rebuilt`() {
        val ada = meeting.join("Ada", hive = true)
        val bob = meeting.join("Bob", hive = true)
        eventually("Ada has Bob's camera") { ada.cameraOf(bob) != null }
        eventually("Bob has Ada's camera") { bob.cameraOf(ada) != null }
        val adaCamera = bob.cameraOf(ada)!!.producerId

        val send = ada.hive.sendTransport!!
        // Marking the send transport failed makes Ada rebuild it. This shows as a new transport
        // object and as Bob seeing a new producer id for her camera.
        send.connectionState.value = "failed"
        eventually("new send transport with a camera") { bob.cameraOf(ada)?.producerId.let { it != null && it != adaCamera } }
        assertNotEquals(send, ada.hive.sendTransport)

        val receive = ada.hive.receiveTransport!!
        val bobCamera = ada.cameraOf(bob)!!
        // A failed receive transport is replaced, Bob's camera gets a new consumer, and the old
        // consumer ends up closed.
        receive.connectionState.value = "failed"
        eventually("Bob consumed again") { ada.hive.receiveTransport !== receive && ada.cameraOf(bob).let { it != null && it !== bobCamera } }
        assertTrue(bobCamera.closed)
    }

    @Test
    fun `activatePeer resumes paused consumers and consumes missing ones`() {
        val ada = meeting.join("Ada", hive = true)
        val bob = meeting.join("Bob", hive = true)
        eventually("Ada has Bob's camera") { ada.cameraOf(bob) != null }
        val camera = ada.cameraOf(bob)!!

        // A paused camera is resumed in place: it is the same consumer, no longer paused.
        camera.pause()
        runBlocking { ada.hiveController.activatePeer(bob.id) }
        assertFalse(camera.paused)
        assertEquals(camera, ada.cameraOf(bob))

        // Once the consumer is closed, activatePeer consumes the camera again under a new id.
        runBlocking { ada.hive.closeConsumer(camera.id) }
        runBlocking { ada.hiveController.activatePeer(bob.id) }
        assertNotEquals(camera.id, ada.cameraOf(bob)?.id)
    }

    @Test
    fun `deactivatePeer keeps audio and screenshare, and a closed screenshare ends`() {
        val ada = meeting.join("Ada", hive = true)
        val bob = meeting.join("Bob", hive = true)
        val screen = runBlocking {
            // Bob starts a screenshare directly on his media socket; the PRODUCER_CREATE ack
            // decodes to its producer id.
            bob.container.socketService!!.requestResponse(
                MediaEvent.PRODUCER_CREATE.id, ProducerCreateRequest(ProducerKind.VIDEO, screen_share = true).encode()
            )!!.let { ProducerCreateResponse.ADAPTER.decode(it).producer_id }
        }
        // Once the screenshare arrives alongside his camera, Ada holds three of Bob's consumers.
        eventually("Bob's screenshare on Ada's side") { ada.participants.screenshares.any { it.id == bob.id } && ada.cameraOf(bob) != null && ada.consumersOf(bob).size == 3 }

        runBlocking { ada.hiveController.deactivatePeer(bob.id) }
        assertNull(ada.cameraOf(bob))
        assertEquals(2, ada.consumersOf(bob).size)

        // Closing the screenshare producer empties Ada's screenshare list and leaves her holding
        // one consumer for Bob.
        bob.container.socketService!!.send(MediaEvent.PRODUCER_CLOSE.id, ProducerCloseRequest(screen).encode())
        eventually("screenshare ended") { ada.participants.screenshares.isEmpty() && ada.consumersOf(bob).size == 1 }
    }
}
