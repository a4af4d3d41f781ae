/*
 * Maps each request kind to the lowercase string its type property holds.
 */
package com.meldarex.video.sdk.webSocket.model.send

internal enum class ConfigRequestType(val type: String) {
    CONFIGURE("configure"),
    START("start"),
    PAUSE("pause"),
    ACK("ack")
}
