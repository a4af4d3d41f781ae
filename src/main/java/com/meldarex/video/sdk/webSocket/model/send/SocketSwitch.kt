/*
 * Request for the message action carrying a SwitchMessageBody; unlike SocketMessage, it has no
 * jsep field.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketSwitch(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: SwitchMessageBody,
): ParamRequest() {
    private val janus: String = SocketSendAction.MESSAGE.action
}
