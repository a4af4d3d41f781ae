/*
 * Trickle request that sends one Candidate for the given session and handle ids.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketTrickle(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val candidate: Candidate,

    ): ParamRequest() {
    private val janus: String = SocketSendAction.TRICKLE.action
}
