/*
 * Attach request that names a plugin and session, with a fixed attach action value.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketAttach(
    val client_token: String,
    val transaction: String,
    val plugin: String,
    val session_id: Long
) : ParamRequest() {
    private val janus = SocketSendAction.ATTACH.action
}
