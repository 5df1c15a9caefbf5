package io.evbenor.core.events

/** Handed in by the library's caller: told once the meeting room is joined. */
fun interface JoinRoomEventPublisher {
    /**
     * This is called with no arguments, so the implementation must capture whatever it needs.
     */
    fun publish()
}
