package com.meldarex.video.sdk.webSocket.model.receive

/**
 * Sent when media starts or stops arriving on handle sender; there is no transaction field.
 */
data class SocketMediaResponse(
    override val janus: String,
    val session_id: Long,
    val sender: Long
): ParamResponse()
