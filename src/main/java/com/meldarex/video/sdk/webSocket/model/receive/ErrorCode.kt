/*
 * Pairs an integer code with a reason string, which SocketError embeds as its error field.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class ErrorCode(
    val code: Int,
    val reason: String
)
