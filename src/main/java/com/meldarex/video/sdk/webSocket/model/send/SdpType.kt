/*
 * The two roles in an SDP offer and answer exchange.
 */
package com.meldarex.video.sdk.webSocket.model.send

/**
 * type is the lowercase string sent as a jsep type.
 */
enum class SdpType(val type: String) {
    OFFER("offer"),
    ANSWER("answer")
}
