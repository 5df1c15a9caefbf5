/*
 * Command-line example that joins one meeting with a fresh random peer id and prints every event.
 * It prints the joined participants before and after a wait, then leaves the room and the media
 * call, disconnects both sockets and exits. A fourth argument of "hive" picks the Hive path.
 */
package io.evbenor.example

import io.evbenor.callstats.CallStats
import io.evbenor.core.controllers.ControllerContainer
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.device.StubPlatformUtilsProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlin.system.exitProcess

/** Joins a meeting: JoinMeeting <server URL> <room> <name> [hive] [seconds]. */
fun main(args: Array<String>): Unit = runBlocking {
    val meetingInfo = DyteMeetingInfo(
        baseUrl = args[0],
        roomName = args[1],
        peerId = UUID.randomUUID().toString(),
        displayName = args[2],
        useHive = args.getOrNull(3) == "hive"
    )
    val container = ControllerContainer(meetingInfo, StubPlatformUtilsProvider(), CallStats())
    container.eventController.addListener { println("event: $it") }
    container.init()
    container.roomNodeController.joinRoom()
    println("participants: ${container.participantController.meetingRoomParticipants.joined}")
    // Seconds are turned into milliseconds: "10" waits 10000 ms and no argument waits 5000 ms; a
    // non-number throws NumberFormatException.
    delay((args.getOrNull(4)?.toLong() ?: 5) * 1000)
    println("participants: ${container.participantController.meetingRoomParticipants.joined}")
    container.roomNodeController.leaveRoom()
    container.sfuUtils.leaveCall()
    container.socketController.disconnect()
    container.socketService?.disconnect()
    println("left the meeting")
    exitProcess(0)
}
