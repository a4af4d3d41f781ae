/*
 * Has the same fields as SocketHangup. Only its fixed janus value differs: it is the detach
 * action, so it is a different request.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.google.gson.annotations.SerializedName

/**
 * Detaches handle_id from its plugin. clientToken is sent as client_token.
 */
data class SocketDetach(
    @SerializedName("client_token")
    val clientToken: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long
) : ParamRequest() {
    private val janus = SocketSendAction.DETACH.action
}
