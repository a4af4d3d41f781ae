/*
 * Message request with session, handle and body, plus an optional jsep that defaults to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SocketAudioBridgeConfig(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: AudioBridgeConfigBody,
    val jsep: JsepBody? = null,
) : ParamRequest() {
    /**
     * Declared outside the constructor, so it is excluded from equals and copy.
     */
    private val janus = SocketSendAction.MESSAGE.action
}
