/*
 * Outbound chat message for a room, sent to one user or a list, with acknowledgement requested by
 * default.
 */
package com.meldarex.video.sdk.plugins.textroom.model

data class SocketTextRoomMessage(
        override val transaction: String,
        val tos : List<String>? = null,
        val to : String? = null,
        val text : String,
        val ack: Boolean? = true,
        val room: Long
) : TextRoomDataOut() {
    private val textroom = "message"
}
