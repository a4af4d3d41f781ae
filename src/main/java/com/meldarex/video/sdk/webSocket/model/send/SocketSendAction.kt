/*
 * Maps each outgoing request kind to its action string, which the send models store in their janus
 * field.
 */
package com.meldarex.video.sdk.webSocket.model.send

enum class SocketSendAction(val action: String) {
    CREATE("create"),
    ATTACH("attach"),
    DETACH("detach"),
    MESSAGE("message"),
    KEEP_ALIVE("keepalive"),
    TRICKLE("trickle"),
    HANGUP("hangup"),
    INFO("info")
}
