/*
 * Request for the message action, carrying a SendMessageBody and an optional jsep that defaults to
 * null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketMessage(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: SendMessageBody,
    val jsep: JsepBody? = null,

    ): ParamRequest() {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    private val janus: String = SocketSendAction.MESSAGE.action
}
