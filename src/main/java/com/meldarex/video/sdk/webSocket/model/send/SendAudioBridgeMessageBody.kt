/*
 * Join-style body in which muted and generate_offer default to true and display defaults to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SendAudioBridgeMessageBody(
    val muted: Boolean? = true,
    val display: String? = null,
    val generate_offer: Boolean? = true,
    val request: String,
    val room: String,
) : SendMessageBody()
