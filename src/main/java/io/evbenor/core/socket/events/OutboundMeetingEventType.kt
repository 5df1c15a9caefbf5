package io.evbenor.core.socket.events

/** The room socket's requests; each is emitted as the socket.io event of its name. */
enum class OutboundMeetingEventType {
    /**
     * Constant names are the wire names: renaming one changes the emitted event and breaks valueOf
     * on answers.
     */
    GET_ROUTER_RTP_CAPABILITIES,
    JOIN_ROOM,
    CREATE_WEB_RTC_TRANSPORT,
    CONNECT_WEB_RTC_TRANSPORT,
    PRODUCE,
    CLOSE_PRODUCER,
    RESUME_CONSUMER,
    GET_ROOM_STATE,
    GET_POLLS,
    GET_CHAT_MESSAGES,
    GET_LIVESTREAM,
    JOIN_STAGE
}
