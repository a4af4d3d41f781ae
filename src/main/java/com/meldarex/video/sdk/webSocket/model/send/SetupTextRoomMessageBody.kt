/*
 * Minimal body that holds only a request string and a room string.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SetupTextRoomMessageBody(
    val request: String,
    val room: String
) : SendMessageBody()
