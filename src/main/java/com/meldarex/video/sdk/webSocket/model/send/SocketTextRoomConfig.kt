/*
 * Request for the message action carrying a TextRoomConfigBody; callers must pass jsep explicitly,
 * though it may be null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketTextRoomConfig(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: TextRoomConfigBody,
    val jsep: JsepBody?,

): ParamRequest() {
    private val janus: String = SocketSendAction.MESSAGE.action
}
