/*
 * Body naming a room, request and ptype, where feed and display default to null.
 */
package com.meldarex.video.sdk.webSocket.model.send

data class SendVideoRoomMessageBody(
    val feed: Long? = null,
    val display: String? = null,
    val ptype: String,
    val request: String,
    val room: String
) : SendMessageBody()
