package com.meldarex.video.sdk.webSocket.model.receive

/**
 * Sent when handle sender reports lost packets; there is no transaction field.
 */
data class SocketSlowlinkResponse(
    override val janus: String,
    val session_id: Long,
    val sender: Long
): ParamResponse()
