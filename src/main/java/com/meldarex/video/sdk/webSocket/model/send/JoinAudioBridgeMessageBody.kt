/*
 * Extends SendMessageBody; muted defaults to true, display to null, and request and room are
 * required.
 */
package com.meldarex.video.sdk.webSocket.model.send

internal data class JoinAudioBridgeMessageBody(
    val muted: Boolean? = true,
    val display: String? = null,
    val request: String,
    val room: String
) : SendMessageBody()
