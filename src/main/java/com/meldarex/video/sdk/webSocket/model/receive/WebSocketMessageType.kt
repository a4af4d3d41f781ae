/*
 * Maps the string in a received frame's "janus" field to a message type, from which the parser
 * picks the response class. HANGUP and EMPTY both become a hangup response, and an unrecognised
 * type makes parsing fail instead of being ignored.
 */
package com.meldarex.video.sdk.webSocket.model.receive

import java.io.IOException

/**
 * Each type is the value of a received frame's "janus" field.
 */
enum class WebSocketMessageType(val type: String) {
    SUCCESS("success"),
    ERROR("error"),
    ACK("ack"),
    HANGUP("hangup"),
    EMPTY("empty"),
    DETACHED("detached"),
    WEBRTCUP("webrtcup"),
    MEDIA("media"),
    SLOWLINK("slowlink"),
    EVENT("event");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown string throws IOException instead of
         * returning null.
         */
        fun from(type: String) =
            values().find { it.type == type } ?: throw IOException("WebSocketMessageType doesn't exist.")
    }
}
