/*
 * ParamResponse subtype with janus, a non-null transaction string and a Long session_id.
 */
package com.meldarex.video.sdk.webSocket.model.receive

data class SocketAckResponse(
    override val janus: String,
    val transaction: String,
    val session_id: Long
) : ParamResponse()
