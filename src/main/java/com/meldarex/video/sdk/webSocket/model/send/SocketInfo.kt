/*
 * Request with the info action. It has the same two fields as SocketCreate and differs from it
 * only in janus.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.google.gson.annotations.SerializedName

/**
 * Like SocketCreate, it carries no session_id. clientToken is sent as client_token.
 */
data class SocketInfo(
    @SerializedName("client_token")
    val clientToken: String,
    val transaction: String
) : ParamRequest() {
    private val janus = SocketSendAction.INFO.action
}
