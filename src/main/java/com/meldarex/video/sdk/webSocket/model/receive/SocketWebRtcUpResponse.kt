package com.meldarex.video.sdk.webSocket.model.receive

/**
 * Sent when the PeerConnection of handle sender is up; there is no transaction field.
 */
data class SocketWebRtcUpResponse(
    override val janus: String,
    val session_id: Long,
    val sender: Long
): ParamResponse()
