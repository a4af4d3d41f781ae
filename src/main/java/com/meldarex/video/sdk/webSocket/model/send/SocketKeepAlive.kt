/*
 * Addressed by session_id alone; transaction lets the reply be matched the same way as for any
 * other request.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.google.gson.annotations.SerializedName

/**
 * Keeps the session alive, so it carries no handle_id. clientToken is sent as client_token.
 */
data class SocketKeepAlive(
    @SerializedName("client_token")
    val clientToken: String,
    val transaction: String,
    val session_id: Long
) : ParamRequest() {
    private val janus = SocketSendAction.KEEP_ALIVE.action
}
