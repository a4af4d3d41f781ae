/*
 * ParamResponse subtype that adds session_id, sender and a non-null reason string.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class SocketHangupResponse(
    override val janus: String,
    val session_id: Long,
    val sender: Long,
    val reason: String
): ParamResponse()
