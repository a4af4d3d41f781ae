/*
 * Configure request to the plugin handle named by session_id and handle_id; its janus action is
 * always the message action.
 */
package com.meldarex.video.sdk.webSocket.model.send

/**
 * Internal, like its ConfigBody. Sent as a message with no jsep.
 */
internal data class SocketConfig(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: ConfigBody
) : ParamRequest() {
    private val janus = SocketSendAction.MESSAGE.action
}
