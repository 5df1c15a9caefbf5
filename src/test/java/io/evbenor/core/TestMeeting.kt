/*
 * Starts a MediaServerStub on a free local port from a JSON seed and builds TestPeers pointed at
 * it, each wrapping a ControllerContainer wired to a StubPlatformUtilsProvider and its own
 * CallStats. TestMeeting keeps every peer that peer() or join() creates, and close() makes each of
 * them leave before the server stops. A TestPeer records every event its event controller raises.
 * The eventually helper polls a condition until it holds or a deadline passes.
 */
package io.evbenor.core

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.ControllerContainer
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.HiveController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.media.DyteHive
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.device.StubMediaUtils
import io.evbenor.device.StubPlatformUtilsProvider
import io.evbenor.core.network.BaseApiService
import io.evbenor.server.MediaServerStub
import io.evbenor.server.ServerSeed
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.fail

/** The stand-in server on a free port, and the peers that join it. */
internal class TestMeeting(private val seed: String = SEED) : AutoCloseable {
    /**
     * Binding port 0 lets the OS choose a free port, and the socket is closed at once so the
     * server can bind the same number.
     */
    val port = ServerSocket(0).use { it.localPort }
    /**
     * This must come after port, because property initializers run in declaration order and
     * startServer reads port.
     */
    var server = startServer()
    private val peers = CopyOnWriteArrayList<TestPeer>()

    /**
     * The seed is decoded again on each call, so a server started anew begins from the same seeded
     * state; start() runs before the server is returned.
     */
    fun startServer() = MediaServerStub(port, BaseApiService.json.decodeFromString(ServerSeed.serializer(), seed)).also { it.start() }

    /**
     * The room is always "room" and the peer id is a fresh random UUID; configure may rewrite the
     * info before the peer is built. The peer is registered for close() but has not joined yet.
     */
    fun peer(name: String, hive: Boolean = false, granted: Set<PermissionType> = PermissionType.values().toSet(), configure: (DyteMeetingInfo) -> DyteMeetingInfo = { it }) =
        TestPeer(configure(DyteMeetingInfo("http://localhost:$port", "room", UUID.randomUUID().toString(), name, useHive = hive)), granted)
            .also { peers.add(it) }

    /** A peer that has joined. */
    fun join(name: String, hive: Boolean = false, configure: (DyteMeetingInfo) -> DyteMeetingInfo = { it }) =
        peer(name, hive, configure = configure).apply { join() }

    override fun close() {
        // Peers leave while the server is still running, so their sockets disconnect from a live
        // endpoint.
        peers.forEach { it.leave() }
        server.stop()
    }

    companion object {
        /**
         * Seeds one poll, one chat message, a stream whose status is LIVE, one waiting-room entry
         * and one TURN server.
         */
        const val SEED = """{"polls":[{"question":"Lunch?"}],"messages":[{"message":"hello"}],
            "liveStream":{"status":"LIVE","playbackUrl":"https://example.test/live"},
            "waitingRoom":["Visitor"],"iceServers":[{"url":"turn:localhost:3478","username":"u","credential":"p"}]}"""
    }
}

internal class TestPeer(val info: DyteMeetingInfo, granted: Set<PermissionType>) {
    val callStats = CallStats()
    val provider = StubPlatformUtilsProvider(granted)
    val container = ControllerContainer(info, provider, callStats)
    val events = CopyOnWriteArrayList<DyteEventType>()
    val id get() = info.peerId
    val participants get() = container.participantController.meetingRoomParticipants
    val hive get() = container.sfuUtils as DyteHive
    internal val hiveController get() = container.roomNodeController as HiveController
    val mediaUtils get() = provider.mediaUtils as StubMediaUtils

    init {
        // The listener is added before init() so that events raised during initialisation are also
        // recorded.
        container.eventController.addListener { events.add(it) }
        container.init()
    }

    /**
     * Blocks the calling test thread until joinRoom returns.
     */
    fun join() = runBlocking { container.roomNodeController.joinRoom() }

    /**
     * Gives null while the other peer is not among the joined participants, which suits polling
     * with eventually.
     */
    fun sees(other: TestPeer) = participants.joined.find { it.id == other.id }

    /**
     * A name with no recorded call counts as 0.
     */
    fun calls(name: String) = callStats.calls[name] ?: 0

    fun leave() {
        container.socketController.disconnect()
        // socketService is nullable, and when it is null this step is skipped.
        container.socketService?.disconnect()
    }
}

/** Waits until the condition holds, failing after a few seconds. */
fun eventually(what: String, condition: () -> Boolean) {
    // The deadline is 10 seconds; the condition is checked before any sleep, so one that already
    // holds returns at once.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail<Unit>("timed out waiting for: $what")
        Thread.sleep(20)
    }
}
