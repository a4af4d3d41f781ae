/*
 * session_id and handle_id together name the handle. Only the private janus value, the hangup
 * action, tells this apart from SocketDetach.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.google.gson.annotations.SerializedName

/**
 * Closes the PeerConnection of handle_id, which stays attached. clientToken is sent as
 * client_token.
 */
data class SocketHangup(
    @SerializedName("client_token")
    val clientToken: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long
) : ParamRequest() {
    private val janus = SocketSendAction.HANGUP.action
}
