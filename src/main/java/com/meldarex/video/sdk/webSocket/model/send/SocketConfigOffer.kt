/*
 * Configure request that also negotiates media: jsep travels beside body, and the janus action is
 * the message action, as it is in SocketConfig.
 */
package com.meldarex.video.sdk.webSocket.model.send

/**
 * Same as SocketConfig, with a required jsep carrying the SDP offer or answer.
 */
internal data class SocketConfigOffer(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: ConfigBody,
    val jsep: JsepBody
) : ParamRequest() {
    private val janus = SocketSendAction.MESSAGE.action
}
