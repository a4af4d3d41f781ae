/*
 * The first request of a session. Before any ids exist, transaction is the only thing that matches
 * the reply to this request.
 */
package com.meldarex.video.sdk.webSocket.model.send

import com.google.gson.annotations.SerializedName

/**
 * Carries no session_id, because it asks for one. clientToken is sent as client_token.
 */
data class SocketCreate(
    @SerializedName("client_token")
    val clientToken: String,
    val transaction: String
) : ParamRequest() {
    private val janus = SocketSendAction.CREATE.action
}
