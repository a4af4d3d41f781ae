/*
 * Carries the session, handle and audio body for a message request.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class MixedAudioMuteConfig(
    val client_token: String,
    val transaction: String,
    val session_id: Long,
    val handle_id: Long,
    val body: AudioBridgeConfigBody,
) : ParamRequest() {
    /**
     * Declared outside the constructor, so equals, copy and toString ignore it.
     */
    private val janus = SocketSendAction.MESSAGE.action
}
