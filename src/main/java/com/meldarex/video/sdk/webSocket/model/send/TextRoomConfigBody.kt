/*
 * Request body that pairs a request string with a room identifier, and both are required.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class TextRoomConfigBody(
    val request: String,
    val room: String
)
