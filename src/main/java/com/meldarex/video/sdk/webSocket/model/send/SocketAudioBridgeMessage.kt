/*
 * Request addressed to one plugin handle. Its janus value is fixed to the message action and kept
 * private, so callers can never change it.
 */
package com.meldarex.video.sdk.webSocket.model.send

/**
 * Same fields as SocketMessage without jsep; used for the audio bridge join.
 */
data class SocketAudioBridgeMessage(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: SendMessageBody
) : ParamRequest() {
    private val janus = SocketSendAction.MESSAGE.action
}
